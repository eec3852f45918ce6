package com.obdaro.android.mln.app.onboarding.interactor

/**
 * Where a permission stands: never asked ([NONE]), being asked ([REQUESTED]), or answered.
 */
enum class PermissionState {
    NONE, REQUESTED, GRANTED, DENIED
}
