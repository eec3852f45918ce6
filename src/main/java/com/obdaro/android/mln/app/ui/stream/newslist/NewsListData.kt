package com.obdaro.android.mln.app.ui.stream.newslist

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.NewsListItem
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * A news list widget of a stream: [section]'s newest articles, the first in a hero [header] when
 * the widget [hasHero], then up to [articleCount] stories.
 */
class NewsListData(
    private val id: String,
    val section: Subcategory,
    val overrideName: String?,
    val hasHero: Boolean,
    val header: Header,
    val stories: List<Story>,
    val articleCount: Int
) : StreamData {
    override fun getId(): String = id

    /**
     * The hero article; all null (with no [uri]) for a tile.
     */
    class Header(val backgroundUrl: String?, val mediaType: MediaItem.MediaType?, val bodyText: String?, val uri: MlnUri?)

    class Story(val title: CharSequence?, val body: String?, val mediaType: MediaItem.MediaType?, val imageUrl: String?, val uri: MlnUri)

    companion object {
        /**
         * The widget of a news list [item] (one with a section).
         */
        fun from(item: NewsListItem): NewsListData {
            val hero = item.articles.firstOrNull()?.takeIf { item.hasHero }
            val header = hero?.let { Header(it.imageUrl(), it.mediaType(), it.title, it.clickAction.contentUri) }
                ?: Header(null, null, null, null)
            val stories = item.articles.drop(if (hero != null) 1 else 0)
                .map { Story(it.title, it.body, it.mediaType(), it.imageUrl(), it.clickAction.contentUri) }
            return NewsListData(item.id, item.section!!, item.overrideName, item.hasHero, header, stories, item.articleCount)
        }

        private fun Article.imageUrl() = getMedia(MediaItem.MediaType.IMAGE).firstOrNull()?.entry?.url

        /** The article's main kind of media: a video, else audio, else an image. */
        private fun Article.mediaType() = listOf(MediaItem.MediaType.VIDEO, MediaItem.MediaType.AUDIO, MediaItem.MediaType.IMAGE)
            .firstOrNull { getMedia(it).isNotEmpty() }
    }
}
