package com.obdaro.android.mln.app.ui.stream.video

import com.google.android.exoplayer2.source.MediaSourceEventListener

/**
 * Hears the loads of a video's source with its ads; each event is optional.
 */
interface DefaultVideoAdsListener : MediaSourceEventListener
