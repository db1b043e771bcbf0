package com.mirivo.app

import android.content.ClipboardManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.rule.RuleEngine
import com.mirivo.app.rule.TriggerType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeAndAboutTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        grant()
        clearSms()
    }

    @Test
    fun masterSwitchTurnsRepliesOffAndOn() {
        launchApp().use {
            compose.onNodeWithText("正在守护").assertExists()
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            compose.onNodeWithText("已关闭").assertExists()
            assertEquals("自动回复总开关已关闭",
                RuleEngine.evaluate(app, RuleEngine.Event(TriggerType.CALL_MISSED, "13800138000")).reason)
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            compose.onNodeWithText("正在守护").assertExists()
            assert(Settings(app).masterEnabled)
        }
    }

    @Test
    fun bootLineShowsHintThenLastBoot() {
        launchApp().use { compose.onNodeWithText("开机自启动：还没有记录", substring = true).assertExists() }
        Settings(app).setLastBootMillis(System.currentTimeMillis())
        launchApp().use { compose.onNodeWithText("开机自启动：已生效（上次 ", substring = true).assertExists() }
    }

    @Test
    fun testSmsIsSentOrLoggedAsFailed() {
        launchApp().use {
            compose.onNodeWithText("手机号").performScrollTo().performTextInput("13800138000")
            compose.onNodeWithText("发送测试短信").performScrollTo().performClick()
            compose.waitForToast("已发送")
            assertEquals("13800138000", lastSms()!!.destinationAddress)
            assertEquals(0, LicenseStore(app).freeUsed)

            shadowOf(app).denyPermissions(android.Manifest.permission.SEND_SMS)
            compose.onNodeWithText("发送测试短信").performScrollTo().performClick()
            compose.waitForToast("发送失败，检查短信权限")
            compose.waitForText("测试发送失败 · 13800138000")
        }
    }

    @Test
    fun replyLogListsNewestFirst() {
        ReplyLog.add(app, "111", 0, "旧的", "a")
        Thread.sleep(2)
        ReplyLog.add(app, "222", 0, "新的", "b")
        launchApp().use {
            val titles = compose.onAllNodesWithText(" · ", substring = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
                .map { it.text }.filter { it.endsWith("111") || it.endsWith("222") }
            assertEquals(listOf("新的 · 222", "旧的 · 111"), titles)
        }
    }

    @Test
    fun quotaBannerShowsWithThreeOrFewerLeft() {
        val license = LicenseStore(app)
        repeat(6) { license.consumeFreeQuota() }
        launchApp().use { compose.onNodeWithText("本月免费额度只剩", substring = true).assertDoesNotExist() }
        license.consumeFreeQuota()
        launchApp().use { compose.onNodeWithText("本月免费额度只剩 3 条", substring = true).assertExists() }
    }

    @Test
    fun aboutShowsVersionAndOpensGroupAndVideoPage() {
        launchApp().use {
            compose.onNodeWithText("关于").performClick()
            compose.onNodeWithText("版本 1.4", substring = true).assertExists()
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            compose.onNodeWithText("复制群号").performScrollTo().performClick()
            assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text)

            clipboard.clearPrimaryClip()
            shadowOf(app).checkActivities(true)  // no app can open the QQ link
            compose.onNodeWithText("打开群").performScrollTo().performClick()
            compose.waitForToast("没找到 QQ，群号已复制")
            assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text)

            shadowOf(app).checkActivities(false)
            compose.onNodeWithText("访问 B 站").performScrollTo().performClick()
            assertEquals("https://space.example/000000", shadowOf(app).nextStartedActivity.dataString)
        }
    }
}
