package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A read-only property delegate that holds its value weakly; reading it once the value is gone
 * throws IllegalStateException.
 */
class CheckedWeakRef<T : Any>(value: T) : ReadOnlyProperty<Any?, T> {
    private val reference = WeakReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            checkNotNull(reference.get()) { "${property.name} is no longer held" }
}
