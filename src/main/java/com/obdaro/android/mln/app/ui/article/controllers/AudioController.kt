/*
 * Renders an article that carries audio media as a cropped preview image, a tinted play button
 * over a background, and a title prefixed by a speaker glyph. The views are looked up once, when
 * the controller is built. bind puts one click listener on both the play icon and its background,
 * and unbind clears both listeners after the superclass unbinds. A tap records a media-view event
 * when the article has an audio URL, then starts AudioService from the article's content URI or
 * shows a toast. Card-progress callbacks go straight to the image view's preview percent.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.AUDIO
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.IMAGE
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.views.CropImageView
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class AudioController(nativeView: View) :
        NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {

    /**
     * The `as?` cast followed by `error` throws IllegalStateException at construction, naming the
     * id and the expected type, if the layout lacks the view or holds a different type there.
     */
    private val imageView: CropImageView = nativeView.findViewById<View>(R.id.image_view) as? CropImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type ${CropImageView::class.java.simpleName}")
    private val playIcon: ImageView = (nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ${ImageView::class.java.simpleName}")).apply {
        // The theme tint filter is set once, at construction, not on each bind.
        setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter())
    }
    private val playBackground: ImageView = nativeView.findViewById<View>(R.id.audio_background) as? ImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ${ImageView::class.java.simpleName}")
    /**
     * The speaker glyph is built once and reused by every bind of this controller.
     */
    private val icon: SpannableString = getIcon()


    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        // Both play views share this listener, so a tap on either acts the same way. The listener
        // captures the article and subcategory of the current bind.
        val playClick = View.OnClickListener {
            // The event is recorded only when the first audio item has a URL. The title falls back
            // to that URL.
            article.getMedia(AUDIO).firstOrNull()?.entry?.url?.let {
                audioUrl ->
                val title = article.title ?: audioUrl
                recordMediaViewEvent(subcategory.parent, subcategory, title, audioUrl, AUDIO)
            }
            val uri = article.clickAction.contentUri
            // Playback is keyed on the click action's content URI, not the audio media URL. An
            // article with audio but no article filter shows the toast, after the event has
            // already been recorded.
            if (uri.articleFilter != null) {
                AudioService.Control.startAudio(nativeView.context, uri)
            } else {
                Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
            }
        }
        playIcon.setOnClickListener(playClick)
        playBackground.setOnClickListener(playClick)

        val imgUrl = article.getMedia(IMAGE).firstOrNull()?.entry?.url
        // 0.5625 is 9/16, the same height-to-width ratio ImageController falls back to. A 320-wide
        // view is therefore 180 tall.
        imageView.bindOrHide(imgUrl) { view, url -> view.loadImage(url, 0.5625f) }
        // If the drawable could not be loaded, the icon is empty and the prefix is just a single
        // space.
        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Between unbind and the next bind, taps do nothing instead of acting on the previous
        // article.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    /**
     * Bounds are set to the drawable's intrinsic size because ImageSpan draws and measures from
     * the drawable's bounds. A null drawable yields an empty string, so no glyph appears.
     */
    private fun getIcon(): SpannableString {
        val speakerIcon = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, MobileLocalNews.getAppThemeTinter().getColor())
        speakerIcon?.setBounds(0, 0, speakerIcon.intrinsicWidth, speakerIcon.intrinsicHeight)
        return if (speakerIcon != null) {
            SpannableString(" ").apply {
                // The span covers the single placeholder space, range 0 to 1. EXCLUSIVE_EXCLUSIVE
                // stops text added at either edge from joining the span.
                setSpan(ImageSpan(speakerIcon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        else {
            SpannableString("")
        }
    }

    override fun onCardProgress(percentCard: Float) {
        imageView.setPreviewPercent(percentCard)
    }
}
