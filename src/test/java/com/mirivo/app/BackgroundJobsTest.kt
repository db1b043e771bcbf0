package com.mirivo.app

import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import android.telephony.TelephonyManager
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseStore
import com.mirivo.app.rule.EventHistory
import com.mirivo.app.rule.RuleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val caller = "13800138000"

    @Before
    fun setUp() = clearSms()

    private fun phone(state: String, number: String? = caller) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        idleMain()
    }

    private fun ring(answered: Boolean = false) {
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        if (answered) phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null)
        phone(TelephonyManager.EXTRA_STATE_IDLE, null)
    }

    @Test
    fun missedCallFromStrangerIsAnswered() {
        grant()
        ring()
        val sms = lastSms()!!
        assertEquals(caller, sms.destinationAddress)
        assertTrue(sms.text in PhraseStore.linesOf(app, "stranger_missed"))
        val log = ReplyLog.all(app).single()
        assertEquals("已回复 · 陌生号码 · 礼貌回一条", log.title)
        assertTrue(ReplyHistory.hasRepliedRecently(app, caller, 5))
        assertEquals(1, EventHistory.countWithin(app, caller, 5))
        assertEquals(1, LicenseStore(app).freeUsed)
    }

    @Test
    fun shortRingIsRejectedLongRingIsMissed() {
        grant()
        KnownContacts.install(caller)
        RuleStore.setEnabled(app, "b_night", false)  // the night rule would answer first after 23:00
        // A real ring here lasts milliseconds: under the default 15 s split it was rejected.
        ring()
        assertTrue(lastSms()!!.text in PhraseStore.linesOf(app, "contact_rejected"))
        // With a split of 0 s every unanswered ring counts as missed.
        app.getSharedPreferences("settings", 0).edit().putInt("call_short_ring_seconds", 0).commit()
        app.getSharedPreferences("reply_history", 0).edit().clear().commit()
        ring()
        assertTrue(lastSms()!!.text in PhraseStore.linesOf(app, "contact_missed"))
    }

    @Test
    fun answeredCallWithoutCallEndedRuleSendsAndLogsNothing() {
        grant()
        ring(answered = true)
        assertNull(lastSms())
        assertTrue(ReplyLog.all(app).isEmpty())
    }

    @Test
    fun incomingSmsRepliesOnlyOnceTheSmsRuleIsOn() {
        grant()
        KnownContacts.install(caller)
        val sms = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(smsPdu(caller, "在吗？")))
            .putExtra("format", "3gpp")
        app.sendBroadcast(sms)
        waitUntil { ReplyLog.all(app).isNotEmpty() }
        assertNull(lastSms())
        assertEquals("没有规则匹配这次事件", ReplyLog.all(app).single().reason)

        RuleStore.setEnabled(app, "b_sms_contact", true)
        app.sendBroadcast(sms)
        waitUntil { ReplyLog.all(app).size == 2 }
        assertEquals(caller, lastSms()!!.destinationAddress)
        assertTrue(lastSms()!!.text in PhraseStore.linesOf(app, "sms_reply"))
    }

    @Test
    fun bootRecordsTimeAndWarnsOfMissingPermissions() {
        val nm = app.getSystemService(NotificationManager::class.java)
        grant()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertTrue(Settings(app).getLastBootMillis() > 0)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        shadowOf(app).denyPermissions(android.Manifest.permission.SEND_SMS)
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        idleMain()
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("「稍后回你」现在没法工作了", shadowOf(n).contentTitle)
        assertTrue(shadowOf(n).contentText.contains("有 1 项权限"))
    }

    @Test
    fun freeQuotaCountsAutoRepliesOnlyAndStopsThemWhenUsedUp() {
        grant()
        assertTrue(SmsSender.send(app, caller, "测试", false))
        val license = LicenseStore(app)
        assertEquals(0, license.freeUsed)
        repeat(LicenseStore.FREE_QUOTA_PER_MONTH) { license.consumeFreeQuota() }
        clearSms()
        ring()
        assertNull(lastSms())
        assertTrue(ReplyLog.all(app).single().reason.contains("免费额度已经用完"))
    }
}
