package com.obdaro.android.mln.content.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.categoryviewer.CategoryViewerActivity
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * The intents that open the app's content addresses ([MlnUri]); the address is the intent's data.
 */
object MlnUriIntents {
    /** The boolean extra of [forArticle]: start the article's video on its own. */
    const val EXTRA_AUTO_PLAY = "com.obdaro.android.mln.AUTO_PLAY"

    /** The screens of the article and image areas, named so that the intents need not load them. */
    private const val ARTICLE_ACTIVITY = "com.obdaro.android.mln.articles.web.ArticleStreamActivity"
    private const val IMAGE_VIEWER_ACTIVITY = "com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity"

    /** The category viewer at the category of [uri], on the page of its subcategory if it names one. */
    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent =
        Intent(context, CategoryViewerActivity::class.java).setData(uri.toUri())

    /** The category viewer on the page of [uri]'s subcategory; an article filter is dropped. */
    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent =
        forCategory(context, MlnUri.forContent(uri.category, uri.subcategory, null))

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri, autoPlay: Boolean): Intent =
        Intent(Intent.ACTION_VIEW, uri.toUri()).setClassName(context, ARTICLE_ACTIVITY).putExtra(EXTRA_AUTO_PLAY, autoPlay)

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri): Intent =
        Intent(Intent.ACTION_VIEW, uri.toUri()).setClassName(context, IMAGE_VIEWER_ACTIVITY)

    /** Starts [intents] as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, vararg intents: Intent) {
        if (context !is Activity) {
            intents.first().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivities(arrayOf(*intents))
    }

    /** A chooser of the apps that can send [share]'s title and address as text. */
    @JvmStatic
    fun shareIntent(context: Context, share: Shareable.Share): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, share.title).putExtra(Intent.EXTRA_TEXT, share.url),
        null
    )
}
