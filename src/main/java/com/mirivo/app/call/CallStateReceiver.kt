/*
 * Receives the system's phone-state broadcast and hands its state and incoming number to
 * CallTracker, which follows the call from RINGING to IDLE.
 */
package com.mirivo.app.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        CallTracker.onState(context.applicationContext, intent.getStringExtra(TelephonyManager.EXTRA_STATE), number)
    }
}
