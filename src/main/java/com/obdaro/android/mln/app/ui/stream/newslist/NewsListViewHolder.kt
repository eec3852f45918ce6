/*
 * Renders one news-list stream cell: a header that is either a hero image with title and body or a
 * plain tile title, a variable number of article cells, and a footer title. A presenter pushes
 * data in through the `NewsListPresenter.View` methods (`setSectionName`, `setHeader`,
 * `setStories`) and gets taps back through `onClick`, which maps each tapped view to `openHeader`,
 * `openTile` or `openArticle(index)`. The tint from `setTint` is stored so that article cells
 * built later get the same foreground. The nested factory inflates the layout and passes the
 * `hasHero` flag to every holder it creates.
 */
package com.obdaro.android.mln.app.ui.stream.newslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.StringUtils
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso

/**
 * `hasHero` set to false makes `setHeader` always use the tile layout, whatever the header data
 * holds.
 */
internal class NewsListViewHolder(itemView: View, private val hasHero: Boolean) :
    PresentableViewHolder<NewsListPresenter.View, NewsListPresenter>(itemView),
    NewsListPresenter.View,
    StreamTintHook.Tintable,
    View.OnClickListener {
    private val headerImageFrame: FrameLayout
    private val headerImage: ImageView
    private val headerMediaTypeImage: ImageView
    private val headerTitle: TextView
    private val headerBody: TextView
    private val titleGroup: Group
    private val tileTitle: TextView
    private val articleList: ViewGroup
    /**
     * Holds the article cells in the same order as their views in `articleList`, so a cell's list
     * index is the story index that `onClick` passes to `openArticle`. `setStories` replaces the
     * whole list whenever the needed cell count changes.
     */
    private var articles: List<ArticleHolder> = listOf()
    private val footerTitle: TextView
    /**
     * Last value given to `setTint`, kept so `setStories` can tint cells it inflates afterwards;
     * it stays 0 until `setTint` is called.
     */
    private var tint: Int = 0

    /**
     * Every view is looked up once here. The header frame, tile title and footer title all share
     * this holder as their click listener, and `onClick` tells them apart by view id.
     */
    init {
        // each lookup fails with the missing view's resource name and expected type
        headerImageFrame = (itemView.findViewById<View>(R.id.header_image_frame) as? FrameLayout
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_image_frame)}" +
                    " and type ${FrameLayout::class.java.simpleName}"
            )).apply {
            setOnClickListener(this@NewsListViewHolder)
        }
        headerImage = (itemView.findViewById<View>(R.id.header_image) as? ImageView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_image)}" +
                    " and type ${ImageView::class.java.simpleName}"
            )).apply {
            // The filter is set once at construction and stays on the `ImageView`, so it also
            // applies to every image Picasso later loads into it.
            colorFilter = AppThemeTinter.darkenFilter()
        }
        headerMediaTypeImage = itemView.findViewById<View>(R.id.header_media_type) as? ImageView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_media_type)}" +
                    " and type ${ImageView::class.java.simpleName}"
            )
        headerTitle = itemView.findViewById<View>(R.id.header_title) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_title)}" +
                    " and type ${TextView::class.java.simpleName}"
            )
        headerBody = itemView.findViewById<View>(R.id.header_body) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_body)}" +
                    " and type ${TextView::class.java.simpleName}"
            )
        titleGroup = itemView.findViewById<View>(R.id.title_group) as? Group
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.title_group)}" +
                    " and type ${Group::class.java.simpleName}"
            )
        tileTitle = (itemView.findViewById<View>(R.id.title) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.title)}" +
                    " and type ${TextView::class.java.simpleName}"
            )).apply {
            setOnClickListener(this@NewsListViewHolder)
        }
        articleList = itemView.findViewById<View>(R.id.article_list) as? ViewGroup
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_list)}" +
                    " and type ${ViewGroup::class.java.simpleName}"
            )
        footerTitle = (itemView.findViewById<View>(R.id.footer_title) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.footer_title)}" +
                    " and type ${TextView::class.java.simpleName}"
            )).apply {
            setOnClickListener(this@NewsListViewHolder)
        }
    }

    /**
     * Only the tile title, header frame and footer background are tinted here. Article cells that
     * already exist are not re-tinted; only cells built by a later `setStories` call pick up the
     * stored value.
     */
    override fun setTint(tint: Int) {
        this.tint = tint
        tileTitle.setTextColor(tint)
        val tinter = AppThemeTinter(tint, false)
        tinter.tintForeground(headerImageFrame)
        footerTitle.background = tinter.tintDrawable(footerTitle.background)
    }

    /**
     * `overrideName` wins over `name` for both the header title and the tile title. The footer
     * text is always formatted from `name`, even when an override is given.
     */
    override fun setSectionName(name: String?, overrideName: String?) {
        val labelName = overrideName ?: name
        headerTitle.text = labelName
        titleGroup.bindOrHide(labelName) { tileTitle.text = it }
        footerTitle.text = itemView.context.getString(R.string.featured_story_tile_title_fmt, name)
    }

    /**
     * Tile mode is chosen when there is no hero, or when there is no background URL and the media
     * is not video. Example: `hasHero` true, `backgroundUrl` null, `mediaType` VIDEO takes the
     * hero branch and loads the default video still. With `hasHero` false, the tile branch runs
     * for any header.
     */
    override fun setHeader(header: NewsListData.Header) {
        if ((header.backgroundUrl == null && header.mediaType != MediaItem.MediaType.VIDEO) || !hasHero) {
            // configure header to look like a tile
            headerImageFrame.visibility = View.GONE
            headerImage.visibility = View.GONE
            headerMediaTypeImage.visibility = View.GONE
            headerTitle.visibility = View.GONE
            headerBody.visibility = View.GONE
            titleGroup.visibility = View.VISIBLE
        } else {
            titleGroup.visibility = View.GONE
            headerImageFrame.visibility = View.VISIBLE
            headerTitle.visibility = View.VISIBLE
            headerBody.bindOrHide(header.bodyText) { text = it }
            // The description reads `headerTitle.text` as set by `setSectionName`, so the section
            // name only appears here if `setSectionName` ran first. A null body adds an empty
            // string, not "null".
            headerImageFrame.contentDescription = "${headerTitle.text} ${header.bodyText.orEmpty()}"
            headerMediaTypeImage.visibility = if (header.mediaType != MediaItem.MediaType.VIDEO) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // In this branch a null `backgroundUrl` can only come with video media, so the default
            // still string is the image used for video headers that have no background.
            headerImage.bindOrHide(header.backgroundUrl
                ?: headerImage.context.resources.getString(R.string.default_video_still)) {
                Picasso.get()
                    .load(it)
                    .centerCrop()
                    .placeholder(R.drawable.image_placeholder)
                    .fit()
                    .into(headerImage)
            }
        }
    }

    /**
     * The number of cells shown is the smaller of `articleCount` and the number of stories. An
     * empty list or a count of 0 only hides `articleList`; the existing cells and their views are
     * kept.
     */
    override fun setStories(storyList: List<NewsListData.Story>, articleCount: Int) {
        when {
            storyList.isEmpty() || articleCount == 0 -> articleList.visibility = View.GONE
            else -> {
                articleList.visibility = View.VISIBLE
                // Shadows the parameter with the clamped count. Example: `articleCount` 5 with 3
                // stories gives 3 cells; `articleCount` 2 with 3 stories gives 2.
                val articleCount = minOf(articleCount, storyList.size)
                // When the cell count matches, the existing cells and their tint are reused, and
                // the new stories are bound in place.
                if (articles.size == articleCount) {
                    // Same cell count: only the rebuild is skipped, the new stories are still bound.
                    repeat(articleCount) { articles[it].setStory(storyList[it]) }
                    return
                }

                // remove old articles
                articleList.removeAllViews()

                // add new articles
                articles = ImmutableList.Builder<ArticleHolder>().apply {
                    val inflater = LayoutInflater.from(itemView.context)
                    repeat(articleCount) {
                        // The view is inflated with `attachToRoot` false so the layout params come
                        // from `articleList`, and the explicit `addView` keeps the child order the
                        // same as the `articles` order.
                        val articleCell = inflater.inflate(R.layout.news_list_article_cell, articleList, false)
                        articleList.addView(articleCell)
                        add(ArticleHolder(articleCell).apply {
                            // Each cell's root view routes its taps to `onClick`, which finds the
                            // cell by reference to get its index.
                            itemView.setOnClickListener(this@NewsListViewHolder)
                        })
                    }
                }.build()

                // Fresh cells get the stored tint, so tinting survives a rebuild even though
                // `setTint` does not touch cells.
                val tinter = AppThemeTinter(tint, false)
                for (articleHolder in articles) {
                    tinter.tintForeground(articleHolder.itemView)
                }

                // bind data
                repeat(articleCount) { articles[it].setStory(storyList[it]) }
                for (i in storyList.size until articles.size) {
                    articles[i].hide()
                }
            }
        }
    }

    /**
     * A category-open event is recorded through the existing session before the category screen is
     * started.
     */
    override fun openCategory(category: Category, targetUri: MlnUri) {
        itemView.context.also { ctx ->
            MLNSession.getExistingInstance(ctx).apply {
                recordEvent(eventFactory.createCategoryOpenEvent(category))
            }
            ctx.startActivity(MlnUriIntents.forCategory(ctx, targetUri))
        }
    }

    /**
     * The subcategory intent is always launched. When the URI carries an article filter, an
     * article intent is launched after it in the same call. Autoplay needs `ExoUtils.getAutoPlay`
     * to be true and the `DISABLE_TEASE_CLICK_TO_PLAY` setting not to test true; an absent setting
     * counts as false.
     */
    override fun openArticle(targetUri: MlnUri) {
        itemView.context.also { ctx ->
            val stackIntent = MlnUriIntents.forSubcategory(ctx, targetUri)
            if (targetUri.getArticleFilter() != null) {
                val settings = MobileLocalNews.getSettingRetriever()
                val noTease = settings.getSetting("DISABLE_TEASE_CLICK_TO_PLAY") {
                    StringUtils.testIntegerTruth(it)
                } ?: false
                val autoPlay = ExoUtils.getAutoPlay(ctx) && !noTease
                val openIntent = MlnUriIntents.forArticle(ctx, targetUri, autoPlay)
                MlnUriIntents.launchIntents(ctx, stackIntent, openIntent)
            } else {
                MlnUriIntents.launchIntents(ctx, stackIntent)
            }
        }
    }

    /**
     * Taps are ignored while no presenter is attached. The header frame opens the header, and the
     * footer and tile title both open the tile. Any other view is matched against the article
     * cells by identity.
     */
    override fun onClick(v: View) {
        presenter?.apply {
            when (v.id) {
                headerImageFrame.id -> openHeader()
                footerTitle.id,
                tileTitle.id -> openTile()
                else -> articles.forEachIndexed { index, articleHolder ->
                    if (articleHolder.itemView == v) {
                        openArticle(index)
                        // This is a non-local return out of `onClick`, taken from inside the
                        // inline `forEachIndexed`, so the search stops at the first matching cell.
                        return
                    }
                }
            }
        }
    }

    /**
     * Wraps one inflated article cell and binds a single story into it; `setStory` also makes the
     * cell visible again after `hide`.
     */
    private class ArticleHolder(val itemView: View) {
        private val titleView: TextView
        private val bodyView: TextView
        private val imageView: ImageView
        private val mediaTypeImageView: ImageView

        init {
            titleView = itemView.findViewById<View>(R.id.article_title) as? TextView
                ?: throw IllegalStateException(
                    "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_title)}" +
                        " and type ${TextView::class.java.simpleName}"
                )
            bodyView = itemView.findViewById<View>(R.id.article_body) as? TextView
                ?: throw IllegalStateException(
                    "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_body)}" +
                        " and type ${TextView::class.java.simpleName}"
                )
            imageView = itemView.findViewById<View>(R.id.article_image) as? ImageView
                ?: throw IllegalStateException(
                    "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_image)}" +
                        " and type ${ImageView::class.java.simpleName}"
                )
            mediaTypeImageView = itemView.findViewById<View>(R.id.article_media_type) as? ImageView
                ?: throw IllegalStateException(
                    "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_media_type)}" +
                        " and type ${ImageView::class.java.simpleName}"
                )
        }

        /**
         * Video stories always load an image, using the default still when `imageUrl` is null, and
         * show the media-type badge. Other stories pass `imageUrl` through `bindOrHide` without a
         * placeholder or cropping, and hide the badge.
         */
        fun setStory(story: NewsListData.Story) {
            itemView.visibility = View.VISIBLE
            titleView.text = story.title
            bodyView.bindOrHide(story.body) { text = it }
            if (story.mediaType == MediaItem.MediaType.VIDEO) {
                Picasso.get()
                    .load(story.imageUrl ?: itemView.context.resources.getString(R.string.default_video_still))
                    .centerCrop()
                    .fit()
                    .placeholder(R.drawable.image_placeholder)
                    .into(imageView)
                mediaTypeImageView.visibility = View.VISIBLE
            } else {
                imageView.bindOrHide(story.imageUrl) {
                    Picasso.get()
                        .load(it)
                        .into(this)
                }
                mediaTypeImageView.visibility = View.GONE
            }
        }

        /**
         * Only collapses the cell; its earlier bindings stay until the next `setStory` call.
         */
        fun hide() {
            itemView.visibility = View.GONE
        }
    }

    /**
     * Inflates `news_list_widget` without attaching it to `parent` and gives every holder the same
     * `hasHero` flag that the factory was built with.
     */
    internal class Factory(private val hasHero: Boolean) : ViewHolderFactory<NewsListViewHolder> {
        override fun getViewHolderType(): Class<NewsListViewHolder> = NewsListViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): NewsListViewHolder = NewsListViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.news_list_widget, parent, false),
            hasHero
        )
    }
}
