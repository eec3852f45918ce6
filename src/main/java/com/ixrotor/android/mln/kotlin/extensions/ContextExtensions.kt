package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * The drawable resource [id]; throws Resources.NotFoundException when there is none.
 */
fun Context.findDrawable(@DrawableRes id: Int): Drawable = ContextCompat.getDrawable(this, id)!!

/**
 * Pixels per dp on this context's display.
 */
val Context.density: Float
    get() = resources.displayMetrics.density
