/*
 * Drives the CCPA screens in Robolectric against the stub station server. Each test opens
 * CcpaActivity on one page with open. send clicks the form's button and reads the latest toast,
 * while sentMail waits for the started chooser and unwraps the mail intent inside it. The app is
 * launched and fully loaded before each test, so the MobileLocalNews modules and preferences that
 * the expected values come from already exist. The tests cover the order of the form's checks, the
 * text of the mail, and the path from the policy page to the form and back.
 */
package com.obdaro.android.mln.settings.ccpa

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.testing.launchApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CcpaRequestFragmentTest {
    @get:Rule
    val station = StationServerRule()

    @Before
    fun loadApp() {
        // Reading nextStartedActivity takes the screen the launcher opened off Robolectric's queue
        // of started activities, so later checks on that queue see only what these tests start.
        shadowOf(launchApp()).nextStartedActivity // the screen after loading, not this test's
    }

    private fun open(page: CcpaActivity.CcpaPage, fromOnboarding: Boolean = false): CcpaActivity {
        val intent = CcpaActivity.newIntent(RuntimeEnvironment.getApplication(), page, fromOnboarding)
        // setup() takes the activity through create, start and resume, so the form's views exist
        // when this returns.
        return Robolectric.buildActivity(CcpaActivity::class.java, intent).setup().get()
    }

    private fun send(form: Activity): String? {
        form.findViewById<View>(R.id.send).performClick()
        // This is null if no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun incompleteFormShowsItsToastAndSendsNothing() {
        val form = open(CcpaActivity.CcpaPage.REQUEST)
        // Filling one field at a time shows the order of the checks: first name, last name, email,
        // then state. Each toast names the first field that is still missing.
        assertEquals("Missing first name", send(form))
        form.type(R.id.fname, "Ada")
        assertEquals("Missing last name", send(form))
        form.type(R.id.lname, "Lovelace")
        assertEquals("Missing email", send(form))
        form.type(R.id.email, "ada@example.com")
        assertEquals("Must select a state", send(form))
        // Validation stopped every send, so no activity was started.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    private fun filledForm() = open(CcpaActivity.CcpaPage.REQUEST).apply {
        type(R.id.fname, "Ada")
        type(R.id.lname, "Lovelace")
        type(R.id.email, "ada@example.com")
        // The test at the end of this class asserts that spinner position 5 produces "State:
        // California" in the mail.
        findViewById<Spinner>(R.id.state_selector).setSelection(5)
    }

    private fun sentMail(form: Activity): Intent {
        send(form)
        // The chooser is not started while the click runs. awaitMain pumps the main looper until
        // it appears and fails after 10 seconds. peek leaves it queued for the next line.
        awaitMain { shadowOf(form).peekNextStartedActivity() != null }
        val chooser = shadowOf(form).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun untouchedRequestTypeSendsTheFirstType() {
        val body = sentMail(filledForm()).getStringExtra(Intent.EXTRA_TEXT)!!
        // No radio button is checked, yet the body holds the first request type's wording.
        assertTrue(body, body.contains("I would like to request my data."))
    }

    @Test
    fun filledFormOpensTheEmailChooserWithTheRequest() {
        val form = filledForm()
        form.findViewById<RadioGroup>(R.id.request_group).check(R.id.request_delete)
        val mail = sentMail(form)
        assertArrayEquals(arrayOf("privacy@station.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The expected ID lines are read from the same sources the app uses, so the test does not
        // depend on the values the ad client or preferences hand out.
        listOf("I would like to delete my data.", "Name: Ada Lovelace", "Email: ada@example.com", "State: California",
                "Ad ID: " + AdvertisingIdClient.getAdvertisingIdInfo(form).id,
                "Google Analytics ID: " + Persistence.getAnalyticTrackingUUID(MobileLocalNews.getSharedPreferences(form)),
                "Push UUID: " + MobileLocalNews.getUUID(form)
        ).forEach { assertTrue(it, body.contains(it)) }
    }

    @Test
    fun policyPageOpensTheFormAndTheMailResultReturnsToThePolicy() {
        val screen = open(CcpaActivity.CcpaPage.POLICY, fromOnboarding = true)
        assertEquals(MobileLocalNews.getComplianceModule().ccpaConfig.policy,
                screen.findViewById<TextView>(R.id.policy).text.toString())
        screen.findViewById<View>(R.id.make_request).performClick()
        // The click commits its fragment change asynchronously, so the looper is idled before the
        // container is read.
        ShadowLooper.idleMainLooper()
        val form = screen.supportFragmentManager.findFragmentById(R.id.ccpa_content) as CcpaRequestFragment
        // A cancelled result is enough to swap the policy fragment back into the container without
        // finishing the activity.
        form.onActivityResult(1, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.ccpa_content) is CcpaActivity.PolicyFragment)
        assertFalse(screen.isFinishing)
    }
}
