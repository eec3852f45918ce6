/*
 * Onboarding step that asks the user to enable push notifications. newInstance stores the channel
 * flag and tint as arguments, which onCreate reads back. onCreateView picks the GIF and texts by
 * whether channels exist. The next button records the choice with the hosting OnboardingActivity
 * and advances, while skip only advances. As a commit listener the fragment can report its current
 * choice again when the activity asks.
 */
package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView

/**
 * It must be hosted by an OnboardingActivity, because onViewCreated registers it there as a commit
 * listener.
 */
class OnboardingChannelPushFragment : Fragment(), OnboardingActivity.CommitListener {

    companion object {
        private const val EXTRA_HAS_CHANNELS = "EXTRA_HAS_CHANNELS"
        private const val EXTRA_TINT = "EXTRA_TINT"
        @JvmStatic
        val TAG: String = OnboardingChannelPushFragment::class.java.simpleName

        /**
         * Values go into the arguments bundle rather than fields, so they survive when the system
         * recreates the fragment.
         */
        @JvmStatic
        fun newInstance(hasChannels: Boolean, @ColorInt tint: Int) : OnboardingChannelPushFragment {
            val out = OnboardingChannelPushFragment()
            val extras = Bundle()
            extras.putBoolean(EXTRA_HAS_CHANNELS, hasChannels)
            extras.putInt(EXTRA_TINT, tint)
            out.arguments = extras
            return out
        }

    }

    private lateinit var backgroundView: ImageView
    private lateinit var phoneImageView: ImageView
    private lateinit var alertGif: GifImageView
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button

    /**
     * These defaults hold only until onCreate copies the arguments in.
     */
    private var hasChannels = false
    @ColorInt
    private var tint = 0

    /**
     * This becomes true only when the next button is clicked and is never set back to false.
     */
    private var shouldEnablePush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the flag falls back to false and the tint to 0, which as a color int
        // is fully transparent.
        hasChannels = arguments?.getBoolean(EXTRA_HAS_CHANNELS) ?: false
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
    }

    /**
     * Finds a view of the given type, failing with a descriptive message when it is missing or of another type.
     */
    private inline fun <reified T : View> View.findTypedView(@IdRes id: Int): T =
        findViewById<View>(id) as? T
            ?: error("Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val out = inflater.inflate(R.layout.fragment_onboarding_channel_push, container, false)
        backgroundView = out.findTypedView(R.id.background_view)
        phoneImageView = out.findTypedView(R.id.phone_image)
        alertGif = out.findTypedView(R.id.alert_gif)
        titleView = out.findTypedView(R.id.title)
        summaryView = out.findTypedView(R.id.summary)

        // With channels the screen shows the alerts GIF and channel texts, otherwise the
        // notifications GIF and channel-less texts.
        if(hasChannels) {
            alertGif.setBackgroundResource(R.drawable.onboarding_alerts_gif)
            titleView.setText(R.string.channel_push_title)
            summaryView.setText(R.string.channel_push_summary)
        } else {
            alertGif.setBackgroundResource(R.drawable.onboarding_notifications_gif)
            titleView.setText(R.string.channel_less_push_title)
            summaryView.setText(R.string.channel_less_push_summary)
        }

        // These lateinit buttons must be assigned here, since onViewCreated and onDestroyView use
        // them.
        skipButton = out.findTypedView(R.id.skip_button)
        skipButton.setText(R.string.not_now)
        nextButton = out.findTypedView(R.id.next_button)
        nextButton.setText(R.string.notify_me)
        nextButton.setTextColor(tint)

        return out
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // It fails fast when the host is not an OnboardingActivity, since both buttons and the
        // listener registration need it.
        val activity = this.activity as? OnboardingActivity ?:
                throw IllegalStateException("Must be attached to an onboarding activity.")

        Picasso.get().load(R.drawable.onboarding_phone_skin).into(phoneImageView)

        Picasso.get().load(R.drawable.onboarding_push_background).into(backgroundView)
        // The background image gets the app theme's alpha tint filter with an alpha value of 0.7.
        backgroundView.colorFilter = MobileLocalNews.getAppThemeTinter().alphaTintFilter(0.7f)

        // Skipping advances without reporting, so shouldEnablePush stays false.
        skipButton.setOnClickListener { activity.continueOnboarding() }

        nextButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // The flag is set before reporting, so a later onCommitChanges sends the same
                // choice.
                shouldEnablePush = true
                activity.setPushUpdate(shouldEnablePush, hasChannels)
                activity.continueOnboarding()
            }
        })

        activity.addListener(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the click listeners, which hold the activity, once the view is gone.
        skipButton.setOnClickListener(null)
        nextButton.setOnClickListener(null)
    }

    override fun onCommitChanges(onboarding: OnboardingActivity) {
        // This reports the stored choice, which is false unless next was clicked.
        onboarding.setPushUpdate(shouldEnablePush, hasChannels)
    }

}
