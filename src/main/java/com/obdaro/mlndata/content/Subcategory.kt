package com.obdaro.mlndata.content

import com.obdaro.mlndata.content.uri.MlnUri

/**
 * A page of a category, e.g. News' Local, with the stream of its articles.
 */
class Subcategory(val id: String, val name: String, val parent: Category) {
    val uri: MlnUri
        get() = MlnUri.forContent(parent.id, id, null)
}
