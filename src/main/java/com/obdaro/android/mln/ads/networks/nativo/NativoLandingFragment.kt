/*
 * Shows a Nativo sponsored landing page built from one ad's JSON, which newFragment stores in the
 * arguments and onCreate rebuilds into adData before onCreateView reads it. onCreateView binds the
 * views, then fills them and starts loading the sponsored article in a WebView whose WebClient
 * records when a page has finished and sends every link to an outside app. While the fragment is
 * resumed, a repeating loop on the WebView requests layout until that flag is set. The same object
 * answers the SDK's view getters and its ad callbacks. Any received ad or failed fetch leads to
 * tryPlaceAd.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.postLoop
import com.squareup.picasso.Picasso
import java.util.Date
import java.util.Random
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter
import org.json.JSONObject
import timber.log.Timber

/**
 * Acts both as the landing page the SDK draws into, by handing out its bound views, and as the
 * section adapter that receives ad results.
 */
class NativoLandingFragment : Fragment(), NtvLandingPageInterface, NtvSectionAdapter {

    companion object {

        @JvmStatic
        public val TAG: String = NativoLandingFragment::class.java.simpleName
        /**
         * With the simple name as TAG, the key reads "NativoLandingFragment.EXTRA_AD_JSON".
         */
        private val EXTRA_AD_JSON = "$TAG.EXTRA_AD_JSON"

        @JvmStatic
        fun newFragment(adData: NtvAdData): NativoLandingFragment {
            val fragment = NativoLandingFragment()

            val args = Bundle()
            // The ad goes into the Bundle as its raw JSON string, because onCreate rebuilds
            // NtvAdData from that string with initWithAdContent.
            args.putString(EXTRA_AD_JSON, adData.rawContent.toString())

            fragment.arguments = args

            return fragment
        }
    }

/* region Fields */

    private lateinit var adData: NtvAdData
    private lateinit var adContainerView: ViewGroup

    private lateinit var titleView: TextView
    private lateinit var authorImageView: ImageView
    private lateinit var authorBylineView: TextView
    private lateinit var previewImageView: ImageView
    private lateinit var webContentView: WebView

    private var layoutLoop: Runnable? = null
    private lateinit var webClient: WebClient

/* endregion Fields */

/* region Fragment Lifecycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or key throws, so the fragment only works when created through
        // newFragment.
        val adJson = arguments?.getString(EXTRA_AD_JSON)
                ?: throw IllegalStateException("Unable to start Nativo Landing Fragment without ad json.")

        adData = NtvAdData.initWithAdContent(JSONObject(adJson))
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // getLayout reports this same layout, and bindViews throws unless the root is a ViewGroup
        // holding every looked-up id.
        val view = inflater.inflate(R.layout.fragment_nativo_native_landing_page, container, false)
        bindViews(view)
        configureNativeElements()
        return view
    }

    override fun onResume() {
        super.onResume()
        webContentView.onResume()
        // Each resume starts a fresh loop, and onPause cancels it, so no layout requests are
        // posted while paused.
        requestWebLayout()
    }

    override fun onPause() {
        super.onPause()
        webContentView.onPause()
        stopWebLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each view has its own WebView. A blank page is loaded first so the sponsored page is
        // unloaded before the WebView is destroyed.
        webContentView.loadUrl("about:blank")
        // After destroy, webContentView stays unusable until onCreateView binds a new one.
        webContentView.destroy()
    }

/* endregion  Fragment Lifecycle */

/* region Layout Manager */

    fun requestWebLayout() {
        // The lambda gets the WebView, requests layout and returns whether to run again. It
        // repeats while webClient.hasFinished is false, and the first return of false ends it. The
        // Runnable is kept so stopWebLayout can cancel pending runs.
        layoutLoop = webContentView.postLoop(500, 1000, {
            it.requestLayout()
            Timber.i("Looping to request layout and will repeat = ${!webClient.hasFinished}")
            return@postLoop !webClient.hasFinished//  if true. repeat
        })
    }

    fun stopWebLayout() {
        // layoutLoop is null if requestWebLayout never ran, and then nothing is removed.
        layoutLoop?.let {
            webContentView.removeCallbacks(it)
        }
    }

/* endregion Layout Manager */

/* region Nativo Adapter */

    private fun tryPlaceAd() {
        // A new random Int is drawn on every call, so repeated placements rarely pass the same
        // value.
        val random = Random().nextInt()
        NativoSDK.getInstance().placeAdInView(
                webContentView,
                adContainerView,
                adData.sectionUrl,
                random,
                this,
                null)
    }

    fun configureNativeElements() {
        titleView.text = adData.title
        authorBylineView.text = getString(R.string.nativo_author_string, adData.authorName)

        Picasso.get().load(adData.authorImageURL).into(authorImageView)
        Picasso.get().load(adData.previewImageURL).into(previewImageView)
        // This load happens after bindViews installed WebClient, so links in the article go
        // through handleUri.
        webContentView.loadUrl(adData.sponsoredArticleURL)
    }

    override fun contentWebViewOnPageFinished() {
        // This only prefetches for the section. Placement happens in tryPlaceAd, which runs when
        // onReceiveAd or onFail is called.
        NativoSDK.getInstance().prefetchAdForSection(adData.sectionUrl, null, null)
    }

    override fun contentWebViewOnReceivedError(error: String?) {
        Timber.w("Nativo Landing Page error: $error")
    }

    /**
     * A received ad and a failed fetch are handled the same way, so either outcome tries placement
     * with adData's section URL.
     */
    override fun onReceiveAd(sectionUrl: String?, nativoAd: NtvAdData?) {
        tryPlaceAd()
    }

    override fun onFail(sectionUrl: String?) {
        tryPlaceAd()
    }

/* endregion Nativo Adapter */

/* region Nativo Landing Page Interface */

    override fun getAdContainerView(): View = adContainerView
    override fun hasbuiltView(view: View?, baseInterface: NtvBaseInterface?, data: NtvAdData?) {}
    override fun getPreviewImageView(): ImageView = previewImageView
    override fun needsDisplayClickOutURL(sectionUrl: String?, clickOutUrl: String?) {}
    override fun needsDisplayLandingPage(sectionUrl: String?, adId: Int) {}

    /**
     * The content WebView does not scroll. formatDate returns an empty string, and the null date
     * and preview-text labels mean no view is offered for them.
     */
    override fun contentWebViewShouldScroll() = false
    override fun getTitleLabel(): TextView = titleView
    override fun getAuthorImageView(): ImageView = authorImageView
    override fun getAuthorNameLabel(): TextView = authorBylineView
    override fun formatDate(date: Date?) = ""

    override fun getContentWebView(): WebView = webContentView
    override fun getDateLabel(): TextView? = null
    override fun getLayout(context: Context?) = R.layout.fragment_nativo_native_landing_page
    override fun getPreviewTextLabel(): TextView? = null
    /**
     * Returning null registers no custom layout class for any index.
     */
    override fun registerLayoutClassForIndex(index: Int, template: NtvAdData.NtvAdTemplateType?): Class<*>? = null

    /**
     * Nativo provides us with the ability to prevent this ad in it's respective position. If, at
     * a later point, we determine that we want to prohibit a specific ad, we'll do it here.
     */
    override fun shouldPlaceAdAtIndex(sectionUrl: String?, index: Int) = true

/* endregion Landing Page Interface */

/* region View Binder */

    override fun bindViews(view: View) {
        // The root view is the ad container itself, and getAdContainerView returns it, so it must
        // be a ViewGroup.
        adContainerView = view as? ViewGroup
                ?: throw IllegalStateException("Unable to bind views for Nativo Landing Page because base view is null or not a ViewGroup.")

        // Each lookup throws with the resource entry name and expected type, so a layout missing
        // an id or using another view class fails when the view is created, not later.
        titleView = adContainerView.findViewById(R.id.content_title) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.content_title)} and type ${TextView::class.java.simpleName}")

        authorImageView = adContainerView.findViewById(R.id.author_image) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.author_image)} and type ${ImageView::class.java.simpleName}")

        authorBylineView = adContainerView.findViewById(R.id.author_byline) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.author_byline)} and type ${TextView::class.java.simpleName}")

        previewImageView = adContainerView.findViewById(R.id.preview_image) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.preview_image)} and type ${ImageView::class.java.simpleName}")

        webContentView = adContainerView.findViewById(R.id.web_content) as? WebView
                ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.web_content)} and type ${WebView::class.java.simpleName}")

        webContentView.apply {
            // The cache folder is the "webview" subfolder of the internal cache that CacheUtils
            // returns for this context.
            val cacheDir = CacheUtils.getInternalCacheDir(context,"webview")
            articleConfig(cacheDir)
            // Each newly bound WebView gets its own client, so hasFinished starts false again and
            // the layout loop runs until that view's first page finishes.
            webClient = WebClient()
            webViewClient = webClient
        }

        (adContainerView.findViewById(R.id.nativo_sponsored_content_banner) as? TextView)?.also {
            // The sponsored banner is tinted with the app theme colour. Because also returns the
            // view, the throw below only runs when the lookup or cast gives null.
            it.setTextColor(MobileLocalNews.getAppThemeTinter().color)
        } ?: throw IllegalStateException("Unable to find view with id ${adContainerView.resources.getResourceEntryName(R.id.nativo_sponsored_content_banner)} and type ${TextView::class.java.simpleName}")
    }

/* endregion View Binder */


    class WebClient : WebViewClient() {

        /**
         * Set by the first onPageFinished and never cleared, so later page loads in the same
         * WebView do not restart the layout loop.
         */
        var hasFinished = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Requests layout once more as soon as the page finishes, since the loop may stop
            // before its next run.
            view?.requestLayout()
            hasFinished = true
        }

        /**
         * The request-based and the string-based overloads both go through handleUri, so links
         * behave the same whichever one the WebView calls.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                handleUri(view, request?.url)

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                handleUri(view, Uri.parse(url))

        private fun handleUri(view: WebView?, uri: Uri?): Boolean {
            // A null view throws here, because the context comes from it.
            val context = view!!.context
            // Every link is handed to an outside app, and one that no app takes is dropped;
            // returning true keeps the WebView from loading it itself.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // Puts this app's package name in the browser extra, so a browser receiving the
                // link can tell which app sent it.
                putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
            }

            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Only logged, so a link that no installed app opens does nothing.
                Timber.w(e, "No app opens $uri")
            }
            return true
        }

    }
}
