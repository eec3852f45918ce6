package com.obdaro.android.mln.video

import android.net.Uri
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem

object VideoFilter {
    /** The kinds of video file that the player takes, the most widely playable first. */
    private val PLAYABLE = listOf("mp4", "m4v", "m3u8", "webm")

    /**
     * Of [article]'s video encodings, the one of the most widely playable kind (the first of the
     * article's order among equals); null when it has none that the player takes.
     */
    @JvmStatic
    fun getMostCompatibleVideoEntry(article: Article): MediaEntry? =
        article.getMedia(MediaItem.MediaType.VIDEO).flatMap { it.entries }.filter { rank(it) >= 0 }.minByOrNull(::rank)

    /** The place of [entry]'s kind among the playable ones, -1 when the player does not take it. */
    private fun rank(entry: MediaEntry): Int =
        PLAYABLE.indexOf(entry.url?.let { Uri.parse(it).lastPathSegment }?.substringAfterLast('.', "")?.lowercase())
}
