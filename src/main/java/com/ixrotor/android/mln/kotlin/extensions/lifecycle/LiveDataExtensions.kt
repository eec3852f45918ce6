package com.ixrotor.android.mln.kotlin.extensions.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * [source]'s values, passed on only while this gate is true. When the gate opens, the latest value
 * that [source] gave meanwhile is passed on.
 */
fun <T> LiveData<Boolean>.gate(source: LiveData<T>): LiveData<T> = MediatorLiveData<T>().apply {
    var open = false
    var hasLatest = false
    var latest: T? = null
    addSource(this@gate) { isOpen ->
        val opening = isOpen == true && !open
        open = isOpen == true
        @Suppress("UNCHECKED_CAST")
        if (opening && hasLatest) value = latest as T
    }
    addSource(source) {
        latest = it
        hasLatest = true
        if (open) value = it
    }
}
