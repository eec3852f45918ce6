package com.obdaro.mlndata.content.util

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable

object Articles {
    /**
     * The article's title and web link to share; null when it has no link.
     */
    @JvmStatic
    fun getShareData(article: Article): Shareable.Share? = article.link?.let { Shareable.Share(article.title, it) }
}
