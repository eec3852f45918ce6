/*
 * A stand-in for the ad configuration library's context ids: the kind of screen an ad is asked for.
 */
package com.obdaro.ads.config.constants;

public enum ContextId {
    /** A video's pre-roll. */
    MEDIA
}
