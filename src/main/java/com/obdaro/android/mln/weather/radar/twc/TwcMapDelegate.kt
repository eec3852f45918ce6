/*
 * Passes radar SDK callbacks on to TwcRadarViewModel: data loading start and finish become the
 * view model's loading flag, frame changes become progress, and data display mode changes become
 * the looping flag. The other callbacks are empty, so those SDK events are dropped here.
 */
package com.obdaro.android.mln.weather.radar.twc

import com.wsi.mapsdk.map.WSIMapDelegate
import com.wsi.mapsdk.map.WSIMapGeoOverlay
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes

/**
 *  Implements the TWC SDK WSIMapDelegate to forward loading, looping and frame progress to the view model.
 */

class TwcMapDelegate(private val viewModel: TwcRadarViewModel) : WSIMapDelegate {


    /**
     * The SDK brackets each data load with start and completed calls, which turn the loading flag
     * on and then off.
     */
    override fun onDataStartLoading() = viewModel.setLoading(true)

    override fun onDataCompleted() = viewModel.setLoading(false)

    override fun onDataFailed(msg: String?) {
    }

    override fun onTimeChanged(date: String?, time: Long) {
    }

    override fun onGeoOverlayUpdateFailed(geoOverlay: WSIMapGeoOverlay?) {
    }

    override fun onActiveRasterLayerTilesFrameChanged(
        currentImageIndex: Int,
        totalImages: Int,
        currentImageTime: Long,
        currentFrameTime: Long,
        loopTimes: WSIRasterLayerLoopTimes?
    ) {
        // Uses the frame time when it is non-zero, otherwise the image time, and null when the
        // image time is 0 even if a frame time exists. For example, image 1000 with frame 0 gives
        // 1000, and image 0 with frame 500 gives null.
        val frameTime =
                if (currentImageTime != 0L) {
                if (currentFrameTime != 0L) {
                    currentFrameTime
                } else {
                    currentImageTime
                }
            } else {
                null
            }

        viewModel.setProgress(frameTime, currentImageIndex, totalImages,loopTimes?.numPastFrames)
    }

    override fun onActiveRasterLayerTilesUpdateFailed(message: String?) {}

    override fun onGeoOverlayUpdated(geoOverlay: WSIMapGeoOverlay?) {}

    override fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer?) {}

    override fun onActveRasterLayerLoopTimesChanged(loopTimes: WSIRasterLayerLoopTimes?) {
    }

    override fun onActiveRasterLayerTimeDisplayModeChanged(displayMode: WSIMapRasterLayerTimeDisplayMode?) {
    }

    override fun onActiveRasterLayerDataDisplayModeChanged(displayMode: WSIMapRasterLayerDataDisplayMode?) {
        // A null mode leaves looping as it is.
        displayMode?.let {
            // Any mode other than LOOPING sets looping to false.
            viewModel.setIsLooping(it == WSIMapRasterLayerDataDisplayMode.LOOPING)
        }
    }
}
