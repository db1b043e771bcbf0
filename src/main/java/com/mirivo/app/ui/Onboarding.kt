/*
 * The first-run screen: the app's intro and network note, then one button that asks for the
 * critical permissions still missing and finishes with onDone, whatever the user answered.
 */
package com.mirivo.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mirivo.app.About
import com.mirivo.app.missingCritical

@Composable
fun Onboarding(onDone: () -> Unit) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onDone() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 24.dp)) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(About.APP_NAME, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text(About.TAGLINE, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.height(12.dp))
        SectionCard("这是什么") { Text(About.INTRO, style = MaterialTheme.typography.bodyMedium) }
        SectionCard("关于联网") {
            Text(About.NETWORK_NOTE, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        SectionCard("需要的权限") {
            Text(
                "读取来电状态和号码、读取通讯录、发送短信。没有这些权限就没法自动回复。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = {
                val missing = missingCritical(context, hasSmsRule = false)
                if (missing.isEmpty()) onDone() else launcher.launch(missing.toTypedArray())
            }) { Text("授权并开始使用") }
        }
    }
}
