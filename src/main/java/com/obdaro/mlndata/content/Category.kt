package com.obdaro.mlndata.content

import androidx.annotation.ColorInt

/**
 * A top-level part of the station's content, e.g. News; its streams are tinted with [color].
 */
class Category(val id: String, val name: String, @ColorInt val color: Int)
