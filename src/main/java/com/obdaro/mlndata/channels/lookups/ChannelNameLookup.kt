package com.obdaro.mlndata.channels.lookups

import rx.Observable

/**
 * Finds channels by name.
 */
interface ChannelNameLookup<T> {
    /**
     * The channels whose name matches [name], best first.
     */
    fun lookupChannelByName(name: String): Observable<T>
}
