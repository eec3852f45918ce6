package com.obdaro.android.mln.settings.ccpa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * The CCPA screens: the policy page of the loaded configuration, and the request form
 * (CcpaRequestFragment), opened from the policy page or directly.
 */
class CcpaActivity : AppCompatActivity() {

    enum class CcpaPage { POLICY, REQUEST }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ccpa)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            val page = intent.getSerializableExtra(EXTRA_PAGE) as? CcpaPage ?: CcpaPage.POLICY
            supportFragmentManager.beginTransaction()
                    .replace(R.id.ccpa_content, if (page == CcpaPage.POLICY) PolicyFragment() else requestFragment())
                    .commit()
        }
    }

    fun showRequest() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.ccpa_content, requestFragment())
                .addToBackStack(null)
                .commit()
    }

    // The theme's accent stands in for the station's tint (AppThemeTinter) until it exists.
    private fun requestFragment() = CcpaRequestFragment.newInstance(
            MobileLocalNews.getComplianceModule().ccpaConfig, ContextCompat.getColor(this, R.color.colorAccent))

    /** The toolbar's back icon; 0 gives the theme's up arrow. */
    fun setBackIcon(@DrawableRes iconRes: Int) {
        supportActionBar?.setHomeAsUpIndicator(iconRes)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** The policy text of the loaded configuration and the button to the request form. */
    class PolicyFragment : Fragment(R.layout.fragment_ccpa_policy) {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val activity = requireActivity() as CcpaActivity
            // Opened over onboarding, the page closes back to it.
            activity.setBackIcon(if (activity.intent.getBooleanExtra(EXTRA_FROM_ONBOARDING, false)) R.drawable.ic_ccpa_close else 0)
            view.findViewById<TextView>(R.id.policy).text = MobileLocalNews.getComplianceModule().ccpaConfig.policy
            view.findViewById<View>(R.id.make_request).setOnClickListener { activity.showRequest() }
        }
    }

    companion object {
        private const val EXTRA_PAGE = "CcpaActivity.EXTRA_PAGE"
        private const val EXTRA_FROM_ONBOARDING = "CcpaActivity.EXTRA_FROM_ONBOARDING"

        @JvmStatic
        fun newIntent(context: Context, page: CcpaPage, fromOnboarding: Boolean): Intent =
                Intent(context, CcpaActivity::class.java)
                        .putExtra(EXTRA_PAGE, page)
                        .putExtra(EXTRA_FROM_ONBOARDING, fromOnboarding)
    }
}
