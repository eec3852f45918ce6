/*
 * Tracks and requests the fine-location permission for a fragment. permissionState reads the
 * system grant first and otherwise returns the interactor's own record. requestPermission saves
 * the receiver and asks through the fragment. The fragment must forward the answer to
 * Impl.onRequestPermissionsResult, which records it and calls the saved receiver once.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for a permission and tells where it stands.
 */
interface PermissionInteractor {
    fun permissionState(): PermissionState

    fun requestPermission(receiver: Receiver)

    interface Receiver {
        fun onPermissionResult(granted: Boolean)
    }

    /**
     * Android's location permission, asked through [fragment]; the fragment hands the answer to
     * [onRequestPermissionsResult].
     */
    class Impl(private val fragment: Fragment) : PermissionInteractor {
        /**
         * The application context is taken at construction, so the fragment must already be
         * attached when Impl is built.
         */
        private val context: Context = fragment.requireContext().applicationContext
        private var state = PermissionState.NONE
        private var receiver: Receiver? = null

        override fun permissionState(): PermissionState =
                if (ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                    PermissionState.GRANTED
                } else {
                    // When not granted, this is NONE before any request, REQUESTED while waiting,
                    // and DENIED after a refusal.
                    state
                }

        override fun requestPermission(receiver: Receiver) {
            this.receiver = receiver
            state = PermissionState.REQUESTED
            fragment.requestPermissions(arrayOf(PERMISSION), REQUEST_CODE)
        }

        fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            // An empty result array, as when the request is cancelled, counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            state = if (granted) PermissionState.GRANTED else PermissionState.DENIED
            receiver?.also { receiver = null }?.onPermissionResult(granted)
        }
    }

    companion object {
        const val PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
        private const val REQUEST_CODE = 7
    }
}
