/*
 * Runs the app against local HTTP stubs from StubServers for update info and licences, pointing it
 * at them through the mirivo.info.url and mirivo.license.base system properties. Servers started
 * in a case are collected and stopped in tearDown, which also sets both properties back to CLOSED
 * so later cases are not left with a stub's address. The cases cover the update offer at launch,
 * reuse of that offer once the server is down, the manual check from About, local refusal of a
 * mistyped code, and how LicenseApi reports a refusal or no reply at all.
 */
package com.mirivo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.mirivo.app.license.LicenseApi
import com.mirivo.app.license.LicenseStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every stub started in a case, so tearDown can stop each of them.
     */
    private val servers = mutableListOf<HttpServer>()

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        useInfoServer(null)
        System.setProperty("mirivo.license.base", CLOSED + StubServers.LICENSE_PATH)
    }

    /**
     * Writes an info file whose version string is "1." plus the code, e.g. 15 gives "1.15"; the
     * stub reads the file again on each request, so a later call replaces what the same stub would
     * serve.
     */
    private fun infoServer(versionCode: Int) {
        val json = File(tmp.root, "info.json")
        json.writeText("""{"version":"1.$versionCode","versionCode":$versionCode,"downloadUrl":"http://127.0.0.1/dl","changelog":"新功能"}""")
        val s = StubServers.startInfo(json).also { servers += it }
        useInfoServer(StubServers.url(s, StubServers.INFO_PATH))
    }

    private fun licenseServer() {
        val s = StubServers.startLicense().also { servers += it }
        System.setProperty("mirivo.license.base", StubServers.url(s, StubServers.LICENSE_PATH))
    }

    @Test
    fun updateOfferedAtStartAndLaterFromCacheWhenServerIsDown() {
        infoServer(15)
        launchApp().use {
            compose.waitForText("可以更新到 1.15")
            compose.onNodeWithText("更新内容：\n\n新功能").assertExists()
            // Dismissing the offer removes it for this run.
            compose.onNodeWithText("稍后再说").performClick()
            compose.onNodeWithText("可以更新到 1.15").assertDoesNotExist()
        }
        // With every stub stopped, a fresh launch still offers 1.15, which shows the offer came
        // from what was stored on the first run.
        servers.forEach { it.stop(0) }
        launchApp().use { compose.waitForText("可以更新到 1.15") }
    }

    @Test
    fun manualCheckInAbout() {
        launchApp().use {
            compose.onNodeWithText("关于").performClick()
            compose.onNodeWithText("检查更新").performClick()
            // No info server is running yet, so the check fails with the network-failure toast.
            compose.waitForToast("检查失败，可能是网络问题")

            // versionCode 14 is reported as up to date while 15 and 20 are offered, so 14 does not
            // count as newer than the installed app.
            infoServer(14)
            compose.onNodeWithText("检查更新").performClick()
            compose.waitForToast("已经是最新版本了")

            infoServer(20)
            compose.onNodeWithText("检查更新").performClick()
            compose.waitForText("去下载")
            // Download opens an activity on downloadUrl and closes the dialog.
            compose.onNodeWithText("去下载").performClick()
            assertEquals("http://127.0.0.1/dl", shadowOf(app).nextStartedActivity.dataString)
            compose.onNodeWithText("去下载").assertDoesNotExist()
        }
    }

    @Test
    fun mistypedCodeIsRefusedWithoutNetwork() {
        launchApp().use {
            compose.onNodeWithText("话术").performClick()
            // No licence stub is running, so the refusal has to come from the local check of the
            // code.
            compose.onNodeWithText("把激活码粘贴到这里").performTextInput("P1234-ABCDE-UUUUU")
            compose.onNodeWithText("激活").performScrollTo().performClick()
            compose.waitForText("这个激活码不对", substring = true)
        }
    }

    @Test
    fun licenceServerRefusesEveryCallAndSilenceIsNull() = runBlocking {
        // Before the stub starts, the call gets no reply and activate returns null.
        assertNull(LicenseApi.activate("P0000-00000-00000", "dev", "Android"))
        licenseServer()
        // Each POST endpoint gets the stub's refusal, parsed into ok, reason and msg.
        for (r in listOf(LicenseApi.activate("c", "dev", "Android"), LicenseApi.check("c", "dev"),
            LicenseApi.removeDevice("c", "other", "dev"))) {
            assertFalse(r!!.ok)
            assertEquals("invalid_code", r.reason)
            assertEquals("这个激活码不存在。", r.msg)
        }
        // devices returns null even though the stub answers it with a refusal.
        assertNull(LicenseApi.devices("c", "dev"))
        app.getSharedPreferences("license", 0).edit().putString("code", "P0000-00000-00000").commit()
        // With a code stored, the daily check ends as Rejected against the refusing stub.
        assertEquals(LicenseStore.CheckOutcome.Rejected, LicenseStore(app).runDailyCheckIfDue())
    }
}
