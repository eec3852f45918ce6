package com.obdaro.android.mln.app.ui.stream.video

import android.net.Uri
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import java.util.concurrent.TimeUnit

/**
 * Fills a video cell from its stream item and keeps where its video was left ([position], ms) while the item
 * is in the stream.
 */
class VideoPresenter(private val data: VideoData) : ListPresenter<VideoPresenter.VideoView> {
    private var view: VideoView? = null
    private val videoUrl: String?
        get() = data.article.getMedia(MediaItem.MediaType.VIDEO).firstOrNull()?.entry?.url

    val content: String?
        get() = data.article.body

    var position: Long = 0

    override val viewType = VideoView::class.java

    override fun attachView(view: VideoView) {
        this.view = view
        val article = data.article
        view.setTitle(article.title)
        view.setTopicName(data.section.name)
        view.setContent(article.body)
        view.setPubDate(TimeUnit.SECONDS.toMillis(article.pubDate))
        view.setShare(Articles.getShareData(article))
        view.setArtwork(article.getMedia(MediaItem.MediaType.IMAGE).firstOrNull()?.entry?.url)
        view.setVideo(videoUrl, article.title, article.id, null)
    }

    override fun detach() {
        view = null
    }

    /**
     * Records that the video was played (its title, or else its address, names it).
     */
    fun recordVideoView() {
        val url = videoUrl ?: return
        view?.onRecordVideoView(data.section.parent, data.section, data.article.title ?: url, url)
    }

    interface VideoView {
        fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String, videoUrl: String)

        fun getShareData(): Shareable.Share?

        fun setArtwork(imageUrl: String?)

        fun setContent(content: String?)

        /** [pubDate] in ms since the epoch. */
        fun setPubDate(pubDate: Long?)

        fun setShare(share: Shareable.Share?)

        fun setTitle(title: String?)

        fun setTopicName(topicName: String?)

        /** The video at [videoUrl], with a pre-roll from [vastUri] if any. */
        fun setVideo(videoUrl: String?, videoTitle: String?, videoId: String?, vastUri: Uri?)

        fun onShare(share: Shareable.Share)
    }

    companion object {
        @JvmField
        val FACTORY = object : StreamAdapter.PresenterFactory<VideoData, VideoView, VideoPresenter> {
            override fun canCreate(data: VideoData) = true

            override fun createPresenter(data: VideoData) = VideoPresenter(data)
        }
    }
}
