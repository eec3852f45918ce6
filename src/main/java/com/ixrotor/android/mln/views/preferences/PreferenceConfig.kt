package com.ixrotor.android.mln.views.preferences

/**
 * Looks that a preference applies when it is shown; null leaves the theme's.
 */
class PreferenceConfig {
    /** The title's text size in pixels. */
    var titleSize: Float? = null
}
