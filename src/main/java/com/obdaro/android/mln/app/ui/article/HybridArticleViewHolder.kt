package com.obdaro.android.mln.app.ui.article

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.controllers.AudioController
import com.obdaro.android.mln.app.ui.article.controllers.AudioImagelessController
import com.obdaro.android.mln.app.ui.article.controllers.ImageController
import com.obdaro.android.mln.app.ui.article.controllers.NativeController
import com.obdaro.android.mln.app.ui.article.controllers.VideoController
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType

/**
 * An article stream's card: the native view of the article's media, run by the [controller] for
 * that media, then the article's body. As a card (a preview) it hides the body and shows a footer;
 * a tap on the footer or on the card calls [onOpen] with the card's position.
 */
class HybridArticleViewHolder private constructor(
    itemView: View,
    val controller: NativeController,
    onOpen: (Int) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    private val body: TextView = itemView.findViewById(R.id.article_body)
    private val footer: TextView = itemView.findViewById(R.id.card_footer)
    private val openListener = View.OnClickListener { onOpen(adapterPosition) }

    /**
     * Told how far a card is from preview (1) to open (0).
     */
    interface CardProgressListener {
        fun onCardProgress(percentCard: Float)
    }

    fun bind(article: Article, subcategory: Subcategory, asCard: Boolean) {
        controller.bind(article, subcategory)
        body.text = article.body
        setCardMode(asCard)
    }

    fun setCardMode(asCard: Boolean) {
        controller.setCardMode(asCard, openListener)
        body.visibility = if (asCard) View.GONE else View.VISIBLE
        footer.visibility = if (asCard) View.VISIBLE else View.GONE
        footer.setOnClickListener(if (asCard) openListener else null)
        (controller as? CardProgressListener)?.onCardProgress(if (asCard) 1f else 0f)
    }

    fun unbind() = controller.unbind()

    companion object {
        const val VIDEO = 0
        const val AUDIO = 1
        const val AUDIO_IMAGELESS = 2
        const val IMAGE = 3

        /**
         * The card for [article]'s media: video, audio with or without an image, else images.
         */
        @JvmStatic
        fun viewType(article: Article): Int = when {
            article.getMedia(MediaType.VIDEO).isNotEmpty() -> VIDEO
            article.getMedia(MediaType.AUDIO).isEmpty() -> IMAGE
            article.getMedia(MediaType.IMAGE).isEmpty() -> AUDIO_IMAGELESS
            else -> AUDIO
        }

        @JvmStatic
        fun create(parent: ViewGroup, viewType: Int, onOpen: (Int) -> Unit): HybridArticleViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val card = inflater.inflate(R.layout.hybrid_article_card, parent, false) as ViewGroup
            val layout = when (viewType) {
                VIDEO -> R.layout.native_view_video
                AUDIO -> R.layout.native_view_audio
                AUDIO_IMAGELESS -> R.layout.native_view_audio_imageless
                else -> R.layout.native_view_image
            }
            val nativeView = inflater.inflate(layout, card, false)
            card.addView(nativeView, 0)
            val controller = when (viewType) {
                VIDEO -> VideoController(nativeView)
                AUDIO -> AudioController(nativeView)
                AUDIO_IMAGELESS -> AudioImagelessController(nativeView)
                else -> ImageController(nativeView)
            }
            return HybridArticleViewHolder(card, controller, onOpen)
        }
    }
}
