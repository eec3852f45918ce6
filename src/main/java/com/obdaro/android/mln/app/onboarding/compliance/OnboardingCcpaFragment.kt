/*
 * Shows the privacy-consent screen during onboarding, filling its text from the compliance config
 * and tinting the image and buttons with a color passed in the arguments. Both the accept and exit
 * buttons report `canTrack` to the hosting `OnboardingActivity` and continue onboarding.
 * `onCommitChanges` reports the same value when the activity commits. A one-shot global layout
 * listener hides the image when the scrolling content is taller than the space above the accept
 * button. `onDestroyView` removes the listeners the views still hold.
 */
package com.obdaro.android.mln.app.onboarding.compliance

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.OnboardingActivity
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.ixrotor.android.mln.kotlin.extensions.findDrawable

/**
 * As a `CommitListener`, it lets the activity pull the current `canTrack` value without advancing
 * onboarding.
 */
class OnboardingCcpaFragment : Fragment(), OnboardingActivity.CommitListener {
    companion object {
        @JvmStatic val TAG: String = OnboardingCcpaFragment::class.java.simpleName
        private val EXTRA_TINT = "$TAG.EXTRA_TINT"
        /**
         * The tint travels in the arguments bundle, which the framework restores when it recreates
         * the fragment, so `onCreate` can always reread it.
         */
        @JvmStatic fun newInstance(tint: Int): OnboardingCcpaFragment =
            OnboardingCcpaFragment().apply {
                arguments = Bundle().apply {
                    putInt(EXTRA_TINT, tint)
                }
            }
    }

    private lateinit var ccpaImageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var disclaimerView: TextView
    private lateinit var seePolicyButton: OutlineButton
    private lateinit var acceptButton: Button
    /**
     * ARGB color int; 0 when no argument was given.
     */
    private var tint = 0
    private lateinit var xButton: ImageButton
    /**
     * Sent unchanged by both buttons and by `onCommitChanges`.
     */
    private var canTrack = true
    private lateinit var scrollView: ScrollView
    private var needToHideImage = false

    // Hides the image when the scroll content is taller than the space above the accept button.
    private val globalListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The `isInitialized` guards keep lateinit reads from throwing. The check then
                // waits for passes where both views have been laid out, so it measures real sizes.
                if (this@OnboardingCcpaFragment::acceptButton.isInitialized && acceptButton.isLaidOut &&
                        this@OnboardingCcpaFragment::scrollView.isInitialized && scrollView.isLaidOut) {
                    // Example: content 900px tall with the accept button's top at 800px hides the
                    // image. Content 700px tall keeps it visible.
                    if (scrollView.getChildAt(0).height > acceptButton.top) {
                        needToHideImage = true
                        ccpaImageView.visibility = View.GONE
                    } else {
                        needToHideImage = false
                        ccpaImageView.visibility = View.VISIBLE
                    }
                    // Unregisters after the first measured decision, so the image is not toggled
                    // again on later layouts.
                    removeGlobalListener()
                }
            }
        }

    private fun removeGlobalListener() {
        acceptButton.viewTreeObserver.removeOnGlobalLayoutListener(globalListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `getInt` gives 0 for a missing key, and the elvis gives 0 for missing arguments.
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_ccpa, container, false)
        // Throws `IllegalStateException` when hosted by any other activity, since the commit
        // callbacks need `OnboardingActivity` methods.
        val onboarding = checkNotNull(activity as? OnboardingActivity) {
            "Must be attached to an onboarding activity."
        }
        val config = MobileLocalNews.getComplianceModule().ccpaConfig

        // One listener for both accept and exit, so closing the screen records the same choice as
        // accepting.
        val commitListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                onboarding.setCcpaUpdate(canTrack)
                onboarding.continueOnboarding()
            }
        }

        // Each lookup throws `IllegalStateException` naming the resource entry when the id is
        // absent or the view has another type.
        scrollView = view.findViewById<View>(R.id.scroll_view) as? ScrollView ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.scroll_view)} and type ${ScrollView::class.java.simpleName}")

        ccpaImageView = (view.findViewById<View>(R.id.ccpa_shields) as? ImageView ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.ccpa_shields)} and type ${ImageView::class.java.simpleName}")).apply {
            val drawable = inflater.context.findDrawable(R.drawable.ccpa_shields)
            setImageDrawable(drawable)
            // Alpha is (255 × 0.7) truncated to 178, and the tint's own alpha is dropped. SRC_ATOP
            // paints this color only over the drawable's visible pixels.
            colorFilter = PorterDuffColorFilter(
                Color.argb((255 * 0.7f).toInt(), Color.red(tint),
                    Color.green(tint), Color.blue(tint)), PorterDuff.Mode.SRC_ATOP)
        }

        titleView = (view.findViewById<View>(R.id.title) as? TextView ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.title)} and type ${TextView::class.java.simpleName}")).also {
            it.text = config.welcomeText.title
        }

        bodyView = (view.findViewById<View>(R.id.body) as? TextView ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.body)} and type ${TextView::class.java.simpleName}")).also {
            it.text = config.welcomeText.body
        }

        disclaimerView = (view.findViewById<View>(R.id.disclaimer) as? TextView ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.disclaimer)} and type ${TextView::class.java.simpleName}")).also {
            it.text = config.welcomeText.disclaimer
        }

        seePolicyButton = (view.findViewById<View>(R.id.see_policy) as? OutlineButton ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.see_policy)} and type ${OutlineButton::class.java.simpleName}")).apply {
            text = config.welcomeText.privacyButtonText
            setTextColor(tint)
            setColor(tint)
            setOnClickListener {
                launchCcpaPolicy()
            }
        }

        acceptButton = (view.findViewById<View>(R.id.accept) as? Button ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.accept)} and type ${Button::class.java.simpleName}")).apply {
            text = config.welcomeText.acceptButtonText
            setTextColor(Color.WHITE)
            background = ColorDrawable(tint)
            setOnClickListener(commitListener)
            // Registered on the accept button's tree observer; removal uses the same observer in
            // `removeGlobalListener()`.
            viewTreeObserver.addOnGlobalLayoutListener(globalListener)
        }

        xButton = (view.findViewById<View>(R.id.exit) as? ImageButton ?: throw IllegalStateException(
            "Unable to find view with id ${view.resources.getResourceEntryName(
                R.id.exit)} and type ${ImageButton::class.java.simpleName}")).also {
            it.setOnClickListener(commitListener)
        }
        return view
    }

    /**
     * Detaches click listeners so the destroyed views stop calling into this fragment. It also
     * removes the layout listener in case the size check never ran.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (this::seePolicyButton.isInitialized) {
            seePolicyButton.setOnClickListener(null)
        }
        if (this::acceptButton.isInitialized) {
            acceptButton.setOnClickListener(null)
            removeGlobalListener()
        }
        if (this::xButton.isInitialized) {
            xButton.setOnClickListener(null)
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    private fun launchCcpaPolicy() {
        activity?.let { activity ->
            val intent = CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.POLICY, true)
            startActivity(intent)
        }
    }

    /**
     * Records the choice only; continuing onboarding is left to the activity.
     */
    override fun onCommitChanges(onboarding: OnboardingActivity) {
        onboarding.setCcpaUpdate(canTrack)
    }
}
