/*
 * Sends one text through the platform SmsManager, split into parts when it is long. Returns false
 * without the SEND_SMS permission or when the platform throws. A counted send (auto replies) uses
 * up one of the month's free replies once it has gone out; the test SMS passes countQuota = false.
 */
package com.mirivo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager

import androidx.core.content.ContextCompat

import com.mirivo.app.license.LicenseStore

object SmsSender {
    private const val SINGLE_MAX = 70

    fun send(context: Context, number: String, text: String, countQuota: Boolean = true): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return try {
            @Suppress("DEPRECATION")
            val sms = SmsManager.getDefault()
            // 70 字以内（含中文时单条的上限）一条发完，更长的按平台规则拆成几段
            if (text.length <= SINGLE_MAX) sms.sendTextMessage(number, null, text, null, null)
            else sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
            if (countQuota) LicenseStore(context).consumeFreeQuota()
            true
        } catch (e: Exception) {
            false
        }
    }
}
