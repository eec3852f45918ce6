package com.obdaro.android.mln.app.ui.article.controllers

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem

/**
 * Runs the native view of an article card, the part that shows the article's media, with its
 * title. In card mode the card is a preview: the padding above the title shows and a tap on the
 * card goes to the card's footer listener. Subclasses bind the media.
 */
abstract class NativeController(protected val nativeView: View) {
    protected val titleView: TextView = nativeView.findViewById(R.id.native_title)
    protected val cardModePaddingView: View = nativeView.findViewById(R.id.card_mode_padding)
    protected var isCardMode = false

    open fun bind(article: Article, subcategory: Subcategory) {
    }

    open fun unbind() {
        titleView.text = null
        // Back to the plain (non-card) state, so the next bind and setCardMode put the listeners back.
        cardModePaddingView.visibility = View.GONE
        nativeView.setOnClickListener(null)
        isCardMode = false
    }

    /**
     * Whether this card is the one the user is on (a video card then may have the player).
     */
    open fun setActive(shouldBeActive: Boolean) {
    }

    open fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        if (shouldBeCard == isCardMode) return
        cardModePaddingView.visibility = if (shouldBeCard) View.VISIBLE else View.GONE
        nativeView.setOnClickListener(if (shouldBeCard) footerListener else null)
        isCardMode = shouldBeCard
    }

    protected fun configureTitle(titleView: TextView, title: String?) = configureTitle(titleView, "", title)

    /**
     * Shows [prefix] then [title]; hides the title view when there is no title.
     */
    protected fun configureTitle(titleView: TextView, prefix: CharSequence, title: String?) =
        titleView.bindOrHide(title) { text = SpannableStringBuilder(prefix).append(it) }

    protected fun recordMediaViewEvent(
        category: Category,
        subcategory: Subcategory,
        title: String,
        url: String,
        type: MediaItem.MediaType
    ) {
        val session = MLNSession.getExistingInstance(nativeView.context)
        session.recordEvent(session.eventFactory.createMediaViewEvent(category.name, subcategory.name, title, url, type))
    }
}
