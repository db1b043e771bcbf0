/*
 * The home screen: the banner, the quota warning, the master switch with the boot line, a test SMS
 * to a typed number, and the reply log, newest first. The log is read into one state that
 * sendTestSms reloads after each test.
 */
package com.mirivo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.mirivo.app.R
import com.mirivo.app.ReplyLog
import com.mirivo.app.Settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun HomeTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { Settings(context) }
    val master = remember { mutableStateOf(settings.masterEnabled) }
    val records = remember { mutableStateOf(ReplyLog.all(context)) }
    val target = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Image(
            painter = painterResource(R.drawable.banner_home),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            contentScale = ContentScale.Crop,
        )
        QuotaBanner()

        SectionCard("总开关") { HomeTabMasterSectionContent(settings, master) }

        SectionCard("发一条测试短信") {
            OutlinedTextField(
                value = target.value,
                onValueChange = { target.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(10.dp))
            Button(
                enabled = target.value.isNotBlank(),
                onClick = { scope.launch { sendTestSms(context, target.value.trim(), records) } },
            ) { Text("发送测试短信") }
        }

        SectionCard("回复记录") {
            if (records.value.isEmpty()) {
                Text("还没有记录。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
            records.value.forEach { rec ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text("${rec.title} · ${rec.number}", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        fmt.format(Date(rec.time)) + "  " + rec.reason,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider()
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}
