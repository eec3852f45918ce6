package com.obdaro.android.mln.ads.mediation

import android.net.Uri

/**
 * An ad network's answer.
 */
interface AdResponse {
    /** A video pre-roll: its VAST tag. */
    class Video(val vastTagUri: Uri?) : AdResponse
}
