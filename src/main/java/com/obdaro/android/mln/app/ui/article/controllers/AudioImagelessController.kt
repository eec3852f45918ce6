/*
 * Plays audio articles in a layout with no preview image: a tinted play button over a background,
 * and a title prefixed by a speaker glyph. Views are resolved at construction and throw if missing
 * or of the wrong type. bind wires one shared listener to both play views, and unbind clears them.
 * A tap records a media-view event when the first audio item has a URL, then starts AudioService
 * from the content URI if it has an article filter, otherwise it shows a toast.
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
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.AUDIO
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class AudioImagelessController(nativeView: View) : NativeController(nativeView) {

    private val playIcon: ImageView = (nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ${ImageView::class.java.simpleName}")).apply {
        // The tint is applied once here, not per bind.
        setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter())
    }
    private val playBackground: ImageView = nativeView.findViewById<View>(R.id.audio_background) as? ImageView
            ?: error("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ${ImageView::class.java.simpleName}")

    /**
     * Built once per controller and reused on each bind.
     */
    private val icon: SpannableString = getIcon()


    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        // The listener captures this bind's article and subcategory.
        val playClick = View.OnClickListener {
            // If the article has no audio URL, the event is skipped. The title falls back to the
            // URL.
            article.getMedia(AUDIO).firstOrNull()?.entry?.url?.let {
                audioUrl ->
                val title = article.title ?: audioUrl
                recordMediaViewEvent(subcategory.parent, subcategory, title, audioUrl, AUDIO)
            }
            val uri = article.clickAction.contentUri

            // Without an article filter there is nothing to hand to AudioService, so the user only
            // sees the toast.
            if (uri.articleFilter != null) {
                AudioService.Control.startAudio(nativeView.context, uri)
            } else {
                Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
            }
        }
        playIcon.setOnClickListener(playClick)
        playBackground.setOnClickListener(playClick)

        // The prefix is the glyph plus a space, or just a space when no glyph was built.
        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // This leaves the play views inert until the next bind supplies a listener for the new
        // article.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    /**
     * ImageSpan sizes itself from the drawable's bounds, so they are set to the intrinsic size
     * first. A missing drawable gives an empty string.
     */
    private fun getIcon(): SpannableString {
        val speakerIcon = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, MobileLocalNews.getAppThemeTinter().getColor())
        speakerIcon?.setBounds(0, 0, speakerIcon.intrinsicWidth, speakerIcon.intrinsicHeight)
        return if (speakerIcon != null) {
            SpannableString(" ").apply {
                // The span replaces the one placeholder space, 0 to 1, and does not grow when text
                // is inserted at its edges.
                setSpan(ImageSpan(speakerIcon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        else {
            SpannableString("")
        }
    }
}
