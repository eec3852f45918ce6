/*
 * Shows a Nativo click-out ad's sponsored article in a WebView that fills the fragment.
 * newInstance stores the ad's raw JSON in the arguments, onCreate parses it back into NtvAdData,
 * and onCreateView builds the WebView and loads the ad's sponsoredArticleURL. The pause, resume
 * and destroy callbacks are passed on to the WebView, which is lateinit and set only in
 * onCreateView.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import net.nativo.sdk.ntvcore.NtvAdData
import org.json.JSONObject

class ClickOutLandingFragment : Fragment() {

    companion object {
        private val EXTRA_AD_DATA =
            ClickOutLandingFragment::class.java.canonicalName + "_EXTRA_AD_DATA"

        @JvmStatic
        fun newInstance(adData: NtvAdData): ClickOutLandingFragment {
            val f = ClickOutLandingFragment()

            val args = Bundle()
            // The ad is kept as a JSON string so it fits in the Bundle, and onCreate rebuilds
            // NtvAdData from the same text.
            args.putString(EXTRA_AD_DATA, adData.rawContent.toString())
            f.arguments = args

            return f
        }
    }

    private lateinit var adData: NtvAdData
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or this key are missing, error() throws IllegalStateException, so the
        // fragment has to be created through newInstance.
        val adDataString = arguments?.getString(EXTRA_AD_DATA) ?: error("Unable to create Nativo clickout landing page without valid ad data")
        adData = NtvAdData.initWithAdContent(JSONObject(adDataString))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        webView = WebView(inflater.context)
            .apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                webViewClient = WebClient()
                // articleConfig receives an internal cache subdirectory named webview and runs
                // before loadUrl, so its settings apply to the first page load.
                articleConfig(
                    CacheUtils.getInternalCacheDir(
                        context,
                        "webview"
                    )
                )
                loadUrl(adData.sponsoredArticleURL)
            }
        return webView
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    // Keeps every navigation inside this WebView.
    class WebClient : WebViewClient() {
        /**
         * Returning false means the WebView loads the requested URL itself rather than passing it
         * to the host app.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return false
        }

        /**
         * This older String overload is the one the system calls on API levels before 24, and it
         * gives the same answer.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            return false
        }
    }
}
