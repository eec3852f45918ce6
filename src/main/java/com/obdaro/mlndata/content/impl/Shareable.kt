package com.obdaro.mlndata.content.impl

/**
 * Content that can be shared.
 */
interface Shareable {
    /**
     * What a share sends: the content's title and its web address.
     */
    class Share(val title: String?, val url: String)
}
