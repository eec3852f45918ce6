/*
 * Hosts the landing page for a Nativo ad and picks the fragment from the ad type. newIntent puts
 * the ad's raw JSON into the intent, and onCreate parses it back. onCreate then sets the toolbar
 * as the action bar with the sponsored title and replaces R.id.root_view with
 * NativoLandingFragment for native ads, showing the app bar, or with ClickOutLandingFragment for
 * click-out ads, hiding it. Any other ad type is logged and the activity finishes.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.obdaro.android.mln.R
import com.google.android.material.appbar.AppBarLayout
import net.nativo.sdk.ntvcore.NtvAdData
import org.json.JSONObject
import timber.log.Timber
import androidx.appcompat.app.AppCompatActivity

class NativoLandingActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        val TAG: String = NativoLandingActivity::class.java.simpleName
        private val EXTRA_AD_JSON = "$TAG.EXTRA_AD_JSON"

        @JvmStatic
        fun newIntent(
            context: Context, adData: NtvAdData
        ): Intent {
            return Intent(
                context, NativoLandingActivity::class.java
            ).apply {
                putExtra(EXTRA_AD_JSON, adData.rawContent.toString())
            }
        }
    }

    private lateinit var adData: NtvAdData
    private lateinit var toolbar: Toolbar
    private lateinit var appBar: AppBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativo_landing_page)

        // The elvis branch fires only when the intent, the extras or the string is null, because
        // run returns the Unit from the assignment otherwise. Malformed text makes the JSONObject
        // constructor throw instead.
        intent?.extras?.getString(EXTRA_AD_JSON)?.run {
            adData = NtvAdData.initWithAdContent(JSONObject(this))
        } ?: error("Unable to start Nativo Landing Activity without ad data json.")

        toolbar = findViewById(R.id.toolbar)
        appBar = findViewById(R.id.appbar)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.title_sponsored)
        }

        // The dispatch has to come after the view lookups, because both launch methods use appBar
        // and the support action bar.
        when (adData.adType) {
            NtvAdData.NtvAdType.NATIVE -> launchNativeLanding(adData)
            NtvAdData.NtvAdType.CLICK_OUT -> launchClickOutLanding(adData)
            else -> {
                Timber.i("Found unknown adType ${adData.adType} when attempting to create landing activity")
                finish()
            }
        }
    }

    /**
     * Every menu item closes the activity, including the home/up button enabled above.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()
        return true
    }

    private fun launchNativeLanding(adData: NtvAdData) {
        supportActionBar?.show()
        appBar.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction()
            .replace(R.id.root_view, NativoLandingFragment.newFragment(adData))
            .commit()
    }

    private fun launchClickOutLanding(adData: NtvAdData) {
        // Click-out pages hide both the action bar and the app bar, so only the fragment in
        // root_view stays visible.
        supportActionBar?.hide()
        appBar.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(R.id.root_view, ClickOutLandingFragment.newInstance(adData))
            .commit()
    }
}
