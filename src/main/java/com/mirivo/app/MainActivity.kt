/*
 * Single launch activity that hands its whole screen to the Compose AppRoot() content inside
 * AppTheme and holds no state itself.
 *
 * Applies a light or dark Material color scheme and builds the app's root screen, which shows
 * onboarding until it is finished and then a four-tab scaffold. Once past onboarding, two one-time
 * background effects run. One checks for a newer app version, and the other runs a due license
 * check that can report a rejection. Each result is stored in remembered state, and that state
 * decides whether its dialog is shown. Dismissing a dialog only clears or flags that state, so the
 * next recomposition removes the dialog.
 */
package com.mirivo.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.ui.AboutTab
import com.mirivo.app.ui.HomeTab
import com.mirivo.app.ui.Onboarding
import com.mirivo.app.ui.PhraseTab
import com.mirivo.app.ui.RuleTab
import com.mirivo.app.ui.openExternal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot() } }
    }
}

/**
 * AppTheme picks this palette when the system is not in dark mode. Color roles not listed here
 * keep the Material3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF9C7C76),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF5E5E1),
    onPrimaryContainer = Color(0xFF3D2B28),
    secondary = Color(0xFF8FA3B5),
    onSecondary = Color(0xFFFFFFFF),
    background = Color(0xFFFBF7F3),
    onBackground = Color(0xFF3A3230),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF3A3230),
    surfaceVariant = Color(0xFFF4ECE6),
    onSurfaceVariant = Color(0xFF7C706B),
    outline = Color(0xFFE6DBD3),
    outlineVariant = Color(0xFFF0E7E0),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFD9B5AE),
    onPrimary = Color(0xFF3A2724),
    primaryContainer = Color(0xFF55403C),
    onPrimaryContainer = Color(0xFFF7E0DB),
    secondary = Color(0xFFA8BECF),
    onSecondary = Color(0xFF1F2A33),
    background = Color(0xFF17130F),
    onBackground = Color(0xFFEDE5E0),
    surface = Color(0xFF211C19),
    onSurface = Color(0xFFEDE5E0),
    surfaceVariant = Color(0xFF2C2521),
    onSurfaceVariant = Color(0xFFB7AAA3),
    outline = Color(0xFF3E3530),
    outlineVariant = Color(0xFF2E2724),
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // The system dark setting is read on every recomposition, so switching dark mode swaps the
    // palette without restarting the activity.
    val scheme = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val settings = remember { Settings(ctx) }
    // The stored flag seeds this state only once. After that, the local state controls the gate,
    // which is why the callback below updates both.
    var onboarded by remember { mutableStateOf(settings.onboardingDone) }

    // Because of the early return, the tab state, update check and license check below start only
    // after onboarding has finished in this composition.
    if (!onboarded) {
        Onboarding {
            settings.onboardingDone = true
            onboarded = true
        }
        return
    }

    // Tab indices map as 0 home, 1 rules, 2 phrases, 3 about. Any other value falls through to
    // AboutTab.
    var tab by remember { mutableIntStateOf(0) }

    // 一打开首页就后台检查有没有新版本，有就弹窗提示一次
    var pendingUpdate by remember { mutableStateOf<Net.Info?>(null) }
    // This flag is kept apart from pendingUpdate so the dialog stays hidden for the rest of this
    // composition while the fetched info remains.
    var updateDismissed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The check runs on the IO dispatcher. A null result ends the effect quietly, so no dialog
        // appears. The effect is keyed on Unit and runs once each time this part enters
        // composition.
        val info = withContext(Dispatchers.IO) { Update.check(ctx, false) } ?: return@LaunchedEffect
        if (Update.hasNewVersion(ctx, info)) pendingUpdate = info
    }

    // 到时间就校验一次授权，被拒绝就立即提示。
    val licenseStore = remember { LicenseStore(ctx) }
    // An empty string means no dialog. A rejection whose server reason is blank therefore also
    // shows nothing.
    var revokedReason by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        if (licenseStore.shouldCheckNow()) {
            // Only the Rejected outcome sets a reason. Every other outcome leaves the dialog
            // closed.
            if (licenseStore.runDailyCheckIfDue() == LicenseStore.CheckOutcome.Rejected) {
                revokedReason = licenseStore.serverReasonText()
            }
        }
    }
    // Every button and the outside-tap dismissal clear the reason, and that closes the dialog.
    if (revokedReason.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { revokedReason = "" },
            confirmButton = {
                TextButton(onClick = {
                    openExternal(ctx, "https://app-download.example/latest.html")
                    revokedReason = ""
                }) { Text("去下载最新版") }
            },
            dismissButton = {
                TextButton(onClick = { revokedReason = "" }) { Text("稍后") }
            },
            title = { Text("授权已取消") },
            text = { Text(revokedReason) },
        )
    }

    // Copying the state into a local value lets the null check smart-cast info, so the button
    // lambdas can read it.
    val info = pendingUpdate
    if (info != null && !updateDismissed) {
        // If the fetched download URL is blank, the confirm button opens the fixed download page
        // instead.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            confirmButton = {
                TextButton(onClick = {
                    val url = info.downloadUrl.ifBlank { "https://app-download.example/latest.html" }
                    openExternal(ctx, url)
                    updateDismissed = true
                }) { Text("去更新") }
            },
            dismissButton = {
                TextButton(onClick = { updateDismissed = true }) { Text("稍后再说") }
            },
            title = { Text("可以更新到 ${info.version}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // When the changelog is blank, a generic message replaces it. The scrolling
                    // column keeps long changelogs readable inside the dialog.
                    Text(
                        if (info.changelog.isBlank()) "有新版本可以用了。"
                        else "更新内容：\n\n${info.changelog}"
                    )
                }
            },
        )
    }

    // The scaffold's inner padding is applied to the content column, so the selected tab is not
    // drawn under the bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = { Icon(Icons.Filled.Home, null) }, label = { Text("首页") },
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = { Icon(Icons.Filled.AutoAwesome, null) }, label = { Text("规则") },
                )
                NavigationBarItem(
                    selected = tab == 2, onClick = { tab = 2 },
                    icon = { Icon(Icons.Filled.Star, null) }, label = { Text("话术") },
                )
                NavigationBarItem(
                    selected = tab == 3, onClick = { tab = 3 },
                    icon = { Icon(Icons.Filled.Info, null) }, label = { Text("关于") },
                )
            }
        },
    ) { p ->
        Column(Modifier.padding(p)) {
            // Only the selected tab is composed. Switching tabs disposes the previous tab's
            // composition, so any state it remembered is lost.
            when (tab) {
                0 -> HomeTab()
                1 -> RuleTab()
                2 -> PhraseTab()
                else -> AboutTab()
            }
        }
    }
}
