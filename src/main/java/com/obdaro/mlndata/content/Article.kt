package com.obdaro.mlndata.content

import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * One story of a subcategory with its media (images, video, audio), newest [pubDate] first in
 * the feeds. [link] is its web page.
 */
class Article(
    val id: String,
    val title: String?,
    val body: String?,
    val pubDate: Long,
    val link: String?,
    val media: List<MediaItem>,
    val clickAction: ClickAction
) {
    fun getMedia(type: MediaItem.MediaType): List<MediaItem> = media.filter { it.type == type }

    /**
     * What opening the article shows: [contentUri] names the article in its subcategory.
     */
    class ClickAction(val contentUri: MlnUri)
}
