package com.mirivo.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val critical = arrayOf(
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
    )

    @Test
    fun onboardingThenFourTabs() {
        compose.onNodeWithText(About.TAGLINE).assertExists()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*critical)
        compose.onNodeWithText("授权并开始使用").performScrollTo().performClick()
        assertTrue(Settings(compose.activity).onboardingDone)

        compose.onNodeWithText("总开关").assertExists()
        compose.onNodeWithText("规则").performClick()
        compose.onNodeWithText("＋ 新建规则").assertExists()
        compose.onNodeWithText("话术").performClick()
        compose.onNodeWithText("＋ 新建话术").assertExists()
        compose.onNodeWithText("关于").performClick()
        compose.onNodeWithText("检查更新").assertExists()
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("回复记录").assertExists()
    }

    @Test
    fun onboardingAsksForMissingPermissionsThenFinishes() {
        compose.onNodeWithText("授权并开始使用").performScrollTo().performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(critical.toList(), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(critical.size))
        compose.onNodeWithText("总开关").assertExists()
    }
}
