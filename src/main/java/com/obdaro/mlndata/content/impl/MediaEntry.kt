package com.obdaro.mlndata.content.impl

/**
 * Where one encoding of a media item is and its size in pixels (0 when unknown).
 */
class MediaEntry(val url: String?, val width: Int, val height: Int)
