package com.obdaro.mlndata.content.impl

/**
 * One piece of an article's media, in one or more encodings or sizes ([entries]).
 */
class MediaItem(val type: MediaType, val entries: List<MediaEntry>) {
    /**
     * The first entry, or null when the item has none.
     */
    val entry: MediaEntry?
        get() = entries.firstOrNull()

    enum class MediaType { AUDIO, IMAGE, VIDEO }
}
