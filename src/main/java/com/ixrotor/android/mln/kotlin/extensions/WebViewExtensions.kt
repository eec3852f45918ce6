package com.ixrotor.android.mln.kotlin.extensions

import android.annotation.SuppressLint
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File

/**
 * Sets this WebView up for article pages: JavaScript and DOM storage on, and the application
 * cache in [cacheDir] (the platform ignores the application cache from API 33 on).
 */
@Suppress("DEPRECATION")
@SuppressLint("SetJavaScriptEnabled")
fun WebView.articleConfig(cacheDir: File): WebSettings = settings.apply {
    javaScriptEnabled = true
    domStorageEnabled = true
    setAppCachePath(cacheDir.path)
    setAppCacheEnabled(true)
}
