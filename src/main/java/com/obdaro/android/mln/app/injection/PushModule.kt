package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.push.PushManager

/**
 * The app's push parts.
 */
class PushModule(val pushManager: PushManager = PushManager())
