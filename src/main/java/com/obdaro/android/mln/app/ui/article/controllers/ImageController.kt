/*
 * Shows an article's first image at an aspect ratio taken from its dimensions, plus a photo-count
 * badge when there are several images. A tap opens either a gallery or a single-image viewer. The
 * tap handler is kept in galleryListener so setCardMode can swap it for the footer listener when
 * entering card mode and restore it when leaving. bind attaches the gallery listener only outside
 * card mode, and unbind clears both the image's listener and the stored one. Card-progress
 * callbacks adjust the image's preview percent.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.IMAGE
import com.ixrotor.android.mln.views.CropImageView

class ImageController(nativeView: View) :
        NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {

    private val imageView: CropImageView = nativeView.findViewById<View>(R.id.image_view) as? CropImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type ${CropImageView::class.java.simpleName}")
    private val galleryText: TextView = nativeView.findViewById<View>(R.id.gallery_text) as? TextView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_text)} and type ${TextView::class.java.simpleName}")
    private val galleryIconView: ImageView = nativeView.findViewById<View>(R.id.gallery_icon) as? ImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_icon)} and type ${ImageView::class.java.simpleName}")
    private var galleryListener: View.OnClickListener? = null

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        // This snapshot fixes the image count and first item, which the click listener below also
        // captures.
        val media = article.getMedia(IMAGE).toList()
        // The badge shows only for two or more images. Its text is still set when hidden.
        showGallery(media.size > 1, media.size)

        var url: String? = null
        media.firstOrNull()?.entry?.also { entry ->
            val ratio =
                    if (entry.width > 0 && entry.height > 0)
                        // The ratio is height over width, so an 800×600 image gives 0.75. A zero
                        // or negative dimension falls back to 0.5625 (9:16). With no images,
                        // nothing is loaded and url stays null.
                        entry.height.toFloat() / entry.width.toFloat()
                    else 0.5625f

            url = entry.url
            imageView.loadImage(entry.url, ratio)
        }

        galleryListener = View.OnClickListener {
            val context = nativeView.context
            // The title falls back to the URL, then to "Unknown". The URL falls back to "Unknown".
            recordMediaViewEvent(subcategory.parent, subcategory, article.title ?: url
                    ?: "Unknown", url
                    ?: "Unknown", IMAGE)
            val intent: Intent =
                    if (media.size > 1) {
                        GalleryActivity.newIntent(context, article.clickAction.contentUri, false)
                    }
                    else {
                        MlnUriIntents.forImageViewer(context, article.clickAction.contentUri)
                    }

            context.startActivity(intent)
        }
        // In card mode the image keeps the footer listener installed by setCardMode.
        if (!isCardMode) {
            imageView.setOnClickListener(galleryListener)
        }
        configureTitle(titleView, article.title)
    }

    override fun unbind() {
        super.unbind()
        imageView.setOnClickListener(null)
        // Clearing this means a setCardMode(false) before the next bind installs no tap handler.
        galleryListener = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // The early return means listeners are swapped only on a real change. isCardMode is
        // updated only after the views are.
        if (shouldBeCard == isCardMode) {
            return
        }
        when {
            shouldBeCard -> {
                cardModePaddingView.visibility = View.VISIBLE
                imageView.setOnClickListener(footerListener)
                nativeView.setOnClickListener(footerListener)
            }
            // This branch is equivalent to else. Leaving card mode removes the whole-card click
            // and restores the gallery tap.
            shouldBeCard.not() -> {
                cardModePaddingView.visibility = View.GONE
                nativeView.setOnClickListener(null)
                imageView.setOnClickListener(galleryListener)
            }
        } // now we know the view actually needs to be updated
        isCardMode = shouldBeCard
    }

    private fun showGallery(shouldShow: Boolean, size: Int) {
        val visibility = if (shouldShow) View.VISIBLE else View.GONE
        // The plural form is chosen by size, and size is also passed as the format argument. For
        // example, 3 selects the form for 3 and inserts "3".
        galleryText.text = nativeView.context
                .resources
                .getQuantityString(R.plurals.gallery_header_photo, size, size.toString())
        galleryText.visibility = visibility
        galleryIconView.visibility = visibility
    }

    override fun onCardProgress(percentCard: Float) {
        // The current card-transition fraction is passed straight to the image view.
        imageView.setPreviewPercent(percentCard)
    }
}
