package com.obdaro.android.tools.data

import android.content.Context
import java.io.File

object CacheUtils {

    /**
     * The folder [name] in the app's internal cache, made when missing.
     */
    @JvmStatic fun getInternalCacheDir(context: Context, name: String): File =
            File(context.cacheDir, name).apply { mkdirs() }
}
