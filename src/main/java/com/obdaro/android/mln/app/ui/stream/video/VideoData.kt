package com.obdaro.android.mln.app.ui.stream.video

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.NewsListItem
import com.obdaro.mlndata.content.Subcategory

/**
 * A stream's video cell: an [article]'s video, under the name of its [section].
 */
class VideoData(private val id: String, val section: Subcategory, val article: Article) : StreamData {
    override fun getId() = id

    companion object {
        /** The video cell of a page's stream item of kind [NewsListItem.VIDEO]. */
        @JvmStatic
        fun from(item: NewsListItem) = VideoData(item.id, item.section!!, item.articles.first())
    }
}
