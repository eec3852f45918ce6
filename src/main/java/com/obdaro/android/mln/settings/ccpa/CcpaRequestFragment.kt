/*
 * Shows a form for a personal-data request: name, email, a US state and a choice between access
 * and delete, with labels, recipient and button tint taken from the fragment arguments that
 * newInstance fills. The send button validates the fields, then asynchronously resolves an ad ID.
 * When that ID arrives, it gathers two more stored identifiers and builds a plain-text send intent
 * addressed to the configured email, shown through a chooser. Any result from that chooser closes
 * the fragment. The pending ID subscription is kept in a field so a new tap or view destruction
 * can cancel it.
 */
package com.obdaro.android.mln.settings.ccpa

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration

import rx.Subscription

// Finds a view of the given type, failing with a descriptive message when it is missing or of another type
private inline fun <reified T : View> View.bindView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) +
            " and type " + T::class.java.simpleName)

class CcpaRequestFragment : Fragment() {
  // Stays 0 when no arguments are set, which as an ARGB color int is fully transparent.
  private var tint = 0

  private lateinit var firstName: EditText 
  private lateinit var lastName: EditText 
  private lateinit var email: EditText 
  private lateinit var stateSelector: Spinner

  private lateinit var requestLabel: TextView 
  private lateinit var requestGroup: RadioGroup 
  private lateinit var requestAccess: RadioButton 
  private lateinit var requestDelete: RadioButton
  private lateinit var sendButton: Button

  // These fall back to an empty string when the argument key is absent or null.
  private var stationEmail: String = ""
  private var preferenceLabel: String = ""
  private var accessLabel: String = ""
  private var deleteLabel: String = ""

  private var adIdSubscription: Subscription? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {

    val view = inflater.inflate(R.layout.fragment_ccpa_request,
        container, false)

    // Read before the views are bound so the labels below already have their values.
    arguments?.let {
      tint = it.getInt(EXTRA_TINT)
      stationEmail = it.getString(EXTRA_EMAIL) ?: ""
      preferenceLabel = it.getString(EXTRA_PREFERENCE_LABEL) ?: ""
      accessLabel = it.getString(EXTRA_ACCESS_LABEL) ?: ""
      deleteLabel = it.getString(EXTRA_DELETE_LABEL) ?: ""
    }

    firstName = view.bindView(R.id.fname)
    lastName = view.bindView(R.id.lname)
    email = view.bindView(R.id.email)

    stateSelector = view.bindView(R.id.state_selector)
    // The spinner's entries come from a string array; validation treats the entry equal to
    // initial_us_state_item as "no state chosen".
    ArrayAdapter.createFromResource(
        stateSelector.context,
        R.array.us_states,
        android.R.layout.simple_spinner_item
    ).apply {

      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      stateSelector.adapter = this
    }

    requestLabel = view.bindView(R.id.request_label)
    requestLabel.text = preferenceLabel
    requestGroup = view.bindView(R.id.request_group)
    requestAccess = view.bindView(R.id.request_access)
    requestAccess.text = accessLabel
    requestDelete = view.bindView(R.id.request_delete)
    requestDelete.text = deleteLabel


    sendButton = view.bindView(R.id.send)
    sendButton.run {
      setBackgroundColor(tint)
      setTextColor(Color.WHITE)
      setOnClickListener {
        validateAndSend()
      }
    }


    return view
  }

  // The request and result codes are not checked, so returning from the chooser closes this screen
  // whether the user sent or cancelled.
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // close this fragment
    activity?.onBackPressed()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    (activity as? CcpaActivity)?.setBackIcon(0)
  }

  // Cancels any pending ID lookup so its callback cannot build an email after the views are gone.
  override fun onDestroyView() {
    super.onDestroyView()
    adIdSubscription?.unsubscribe()
    adIdSubscription = null
  }

  // Checks run in order and stop at the first failure, so only one toast shows per tap;
  // whitespace-only text passes because only null or empty is rejected.
  private fun validateAndSend() {
    if (firstName.text.isNullOrEmpty()) {
      Toast.makeText(firstName.context, "Missing first name", Toast.LENGTH_LONG).show()
    } else if (lastName.text.isNullOrEmpty()) {
      Toast.makeText(firstName.context, "Missing last name", Toast.LENGTH_LONG).show()
    } else if (email.text.isNullOrEmpty()) {
      Toast.makeText(firstName.context, "Missing email", Toast.LENGTH_LONG).show()
    } else if (stateSelector.selectedItem as String == resources.getString(R.string.initial_us_state_item)) {
      Toast.makeText(firstName.context, "Must select a state", Toast.LENGTH_LONG).show()
    }else if (context == null) {
      Toast.makeText(firstName.context, "Unable to get Ad ID from system. Try again in a second", Toast.LENGTH_LONG).show()
    }else{
      Toast.makeText(firstName.context, "Building email...", Toast.LENGTH_LONG).show()
      // Drops an earlier pending lookup so repeated taps lead to at most one chooser, from the
      // latest tap.
      adIdSubscription?.unsubscribe()
      // The emitted value becomes the ad ID; the other two identifiers are read only when it
      // arrives.
      adIdSubscription = UserID.resolveId(context, true).subscribe {
        val googleAnalyticsId: String = Persistence.getAnalyticTrackingUUID(MobileLocalNews.getSharedPreferences(firstName.context))
        val pushUUID = MobileLocalNews.getUUID(context)
        buildEmail(firstName.text.toString(),
            lastName.text.toString(),
            email.text.toString(),
            it,
            pushUUID,
            googleAnalyticsId,
            stateSelector.selectedItem as String)
      }
    }
  }

  // The subject is fixed, and the user's text only appears inside the body.
  private fun buildEmail(fname: String, lname: String, userEmail: String, adID: String,
                         pushUUID: String, googleAnalyticsId: String, state: String) {

    val intent = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_EMAIL, arrayOf(stationEmail))
      putExtra(Intent.EXTRA_SUBJECT, "Privacy Request - Naviga Mobile App")

      // Maps the checked radio button to the verb in the body; any other id, including no
      // selection, throws.
      val requestType = when(requestGroup.checkedRadioButtonId){
        R.id.request_access -> "request"
        R.id.request_delete -> "delete"
        else -> throw IllegalStateException("Unknown button selected")
      }

      putExtra(
        Intent.EXTRA_TEXT,
        """


        I would like to $requestType my data.

        Here is my info:

        Name: $fname $lname
        Email: $userEmail
        State: $state

        Ad ID: $adID
        Google Analytics ID: $googleAnalyticsId
        Push UUID: $pushUUID

        Additional Info: -Feel free to add any info you feel is relevant-

        """.trimIndent()
      )
    }

    // Request code 1 routes the chooser's return to onActivityResult above.
    startActivityForResult(Intent.createChooser(intent, "Pick an app to send this email"), 1)
  }

  companion object {
    @JvmStatic
    val TAG: String = CcpaRequestFragment::class.java.simpleName
    /**
     * Keys are prefixed with the class name, e.g. "CcpaRequestFragment.EXTRA_TINT", to keep them
     * distinct within the bundle.
     */
    private val EXTRA_TINT = "$TAG.EXTRA_TINT"
    private val EXTRA_EMAIL = "$TAG.EXTRA_EMAIL"
    private val EXTRA_PREFERENCE_LABEL = "$TAG.EXTRA_PREFERENCE_LABEL"
    private val EXTRA_ACCESS_LABEL = "$TAG.EXTRA_ACCESS_LABEL"
    private val EXTRA_DELETE_LABEL = "$TAG.EXTRA_DELETE_LABEL"

    @JvmStatic
    fun newInstance(ccpaConfig: CcpaConfiguration, tint: Int): CcpaRequestFragment {
      return CcpaRequestFragment().apply {
        arguments = Bundle().also {
          it.putInt(EXTRA_TINT, tint)
          it.putString(EXTRA_EMAIL, ccpaConfig.requestText.email)
          it.putString(EXTRA_PREFERENCE_LABEL, ccpaConfig.requestText.preferenceLabel)
          it.putString(EXTRA_ACCESS_LABEL, ccpaConfig.requestText.accessLabel)
          it.putString(EXTRA_DELETE_LABEL, ccpaConfig.requestText.deleteLabel)
        }
      }
    }
  }
}
