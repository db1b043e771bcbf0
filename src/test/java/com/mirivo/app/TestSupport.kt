/* Helpers shared by the tests: permissions, a contacts provider, SMS PDUs and what was sent. */
package com.mirivo.app

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/**
 * The Robolectric application context that every test and helper works on.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Grants the CRITICAL set unless other permissions are passed, in which case only those are
 * granted.
 */
fun grant(vararg permissions: String = CRITICAL) = shadowOf(app).grantPermissions(*permissions)

/**
 * The five permissions that setUp grants so the permission gates in RuleEngine let events through.
 */
val CRITICAL = arrayOf(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
    Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
)

/** Answers PhoneLookup queries: a number in [known] is a contact. */
class KnownContacts : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply {
            // The last path segment of a PhoneLookup URI is the looked-up number, matched exactly,
            // so "+86…" forms are not known; one row means a contact was found and an empty cursor
            // means none.
            if (uri.lastPathSegment in known) addRow(arrayOf<Any>(1))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Shared by every provider instance; install clears it first so numbers from an earlier
         * test don't remain.
         */
        val known = mutableSetOf<String>()
        fun install(vararg numbers: String) {
            known.clear(); known.addAll(numbers)
            Robolectric.setupContentProvider(KnownContacts::class.java, ContactsContract.AUTHORITY)
        }
    }
}

/** A 3GPP SMS-DELIVER PDU from [from] carrying [body] in UCS-2. */
fun smsPdu(from: String, body: String): ByteArray = ByteArrayOutputStream().apply {
    // Keeps digits only, so a plus sign or spaces never reach the address field.
    val digits = from.filter { it.isDigit() }
    // The length byte counts digits, not bytes, and the type byte depends on whether the number
    // began with a plus sign.
    write(0x00); write(0x04); write(digits.length); write(if (from.startsWith("+")) 0x91 else 0x81)
    // An odd digit count is padded with F, e.g. 11 digits become 12 nibbles.
    val padded = if (digits.length % 2 == 1) digits + "F" else digits
    // Each pair goes in low nibble first, so "13" is written as 0x31; radix 16 lets the F pad
    // become 15.
    for (i in padded.indices step 2) write((Character.digit(padded[i + 1], 16) shl 4) or Character.digit(padded[i], 16))
    write(0x00); write(0x08)
    write(byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x23))
    // The user-data length is the body's byte count in UTF-16BE, e.g. "hi" gives 4.
    val ud = body.toByteArray(Charsets.UTF_16BE)
    write(ud.size); write(ud)
}.toByteArray()

/**
 * Returns null when nothing has been sent since the last clearSms.
 */
@Suppress("DEPRECATION")
fun lastSms(): ShadowSmsManager.TextSmsParams? = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

@Suppress("DEPRECATION")
fun clearSms() = shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()

/**
 * Runs the tasks posted to the main looper so far.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds (work on Dispatchers.IO), at most five seconds. */
fun waitUntil(done: () -> Boolean) {
    // The deadline is five seconds in nanoseconds; check throws IllegalStateException("timed out")
    // once it passes.
    val end = System.nanoTime() + 5_000_000_000L
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        // Sleeping between idles gives background threads time to post their results.
        idleMain(); Thread.sleep(10)
    }
}

/** Starts MainActivity with onboarding already finished. */
fun launchApp(): ActivityScenario<MainActivity> {
    // The flag is set before launch so that MainActivity reads it on start.
    Settings(app).onboardingDone = true
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Points the app at [url] for the info server (null: the closed default) while a test runs. */
fun useInfoServer(url: String?) {
    if (url == null) System.setProperty("mirivo.info.url", CLOSED + StubServers.INFO_PATH)
    else System.setProperty("mirivo.info.url", url)
}

/**
 * A loopback address on port 9, used as the server whenever no stub is set.
 */
const val CLOSED = "http://127.0.0.1:9"

/**
 * Waits up to 5000 ms for at least one node whose text matches.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Idles the main looper on each poll so pending toasts get shown; only the most recent toast is
 * compared.
 */
fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(5_000) { idleMain(); ShadowToast.getTextOfLatestToast() == text }
