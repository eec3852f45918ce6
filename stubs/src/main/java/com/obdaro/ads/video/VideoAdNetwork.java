/*
 * A stand-in for the video ad network's SDK. The network is not rebuilt here: it has no campaigns, so every pre-roll
 * request goes unfilled.
 */
package com.obdaro.ads.video;

import com.obdaro.ads.config.constants.ContextId;

public final class VideoAdNetwork {
    private VideoAdNetwork() {
    }

    /** The VAST tag address of a pre-roll for the screen, section and size given, or null when no ad fills it. */
    public static String requestVastTag(ContextId contextId, String section, int width, int height) {
        return null;
    }
}
