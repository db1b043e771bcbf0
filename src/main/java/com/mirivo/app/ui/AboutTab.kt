/*
 * Builds the scrollable About screen in Compose: author and version card, activation card,
 * community and video-site cards, and short notes on the app and its network use. The version row
 * starts a manual update check in a coroutine from the composition's scope and sends the network
 * call to the IO dispatcher. The result either shows a toast or is stored in updateTo. While
 * updateTo is non-null, the update dialog at the end of the column is shown. Every way out of that
 * dialog sets updateTo back to null. The checking flag keeps a second check from starting while
 * one is still running.
 */
package com.mirivo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mirivo.app.Net
import com.mirivo.app.R
import com.mirivo.app.Update
import com.mirivo.app.license.LicenseStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AboutTab() {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // This flag is set before the coroutine launches and cleared once Update.check returns. It
    // disables the button and swaps its label, so only one check runs at a time.
    var checking by remember { mutableStateOf(false) }
    // This holds the newer version's info. A non-null value makes the update dialog appear, and
    // the dialog's dismiss, cancel and download actions all reset it to null.
    var updateTo by remember { mutableStateOf<Net.Info?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
    ) {
        Spacer(Modifier.height(10.dp))

        SectionCard("作者") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.avatar_author),
                    contentDescription = "作者头像",
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("示例开发者", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text("作者", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }

            Spacer(Modifier.height(14.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the version text all the width the button does not use, which
                // pins the button to the right edge of the row.
                Text("稍后回你   版本 ${Update.currentVersionName(context)}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    enabled = !checking,
                    onClick = {
                        checking = true
                        scope.launch {
                            // Only the network check runs on the IO dispatcher. The state writes
                            // and toasts below run after it returns, back in the scope's own
                            // context.
                            val info = withContext(Dispatchers.IO) { Update.check(context, manual = true) }
                            checking = false
                            // There are three outcomes. A null result counts as a failed check and
                            // shows a network-problem toast. A result that Update.hasNewVersion
                            // accepts opens the dialog. Any other result shows an
                            // already-up-to-date toast.
                            when {
                                info == null -> toast(context, "检查失败，可能是网络问题")
                                Update.hasNewVersion(context, info) -> updateTo = info
                                else -> toast(context, "已经是最新版本了")
                            }
                        }
                    }
                ) { Text(if (checking) "检查中…" else "检查更新") }
            }
        }

        // ---- 激活授权卡片 ----
        val licenseStore = remember { LicenseStore(context) }
        // The store is created inside remember, so one instance survives recompositions. On
        // successful activation this screen only shows a thank-you toast.
        ActivationCard(licenseStore, onActivated = { toast(context, "激活成功，感谢支持！") })

        SectionCard("QQ 交流群") {
            Text("有问题、想提建议，或者想第一时间拿到新版本，都可以进群。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            Text("123456789", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, letterSpacing = 2.sp)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This copies the group number to the clipboard under a fixed label, then shows a
                // toast confirming the copy.
                OutlinedButton(onClick = { copyToClipboard(context, "QQ群号", "123456789"); toast(context, "群号已复制") }) { Text("复制群号") }
                // openQqGroup returns false when the group cannot be opened. In that case the
                // number is copied to the clipboard instead, and a toast explains the fallback.
                Button(onClick = {
                    val ok = openQqGroup(context, "123456789")
                    if (!ok) { copyToClipboard(context, "QQ群号", "123456789"); toast(context, "没找到 QQ，群号已复制") }
                }) { Text("打开群") }
            }
        }

        SectionCard("哔哩哔哩") {
            Text("开发过程、功能更新都会发在 B 站，欢迎来关注。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            if ("https://space.example/000000".isNotBlank()) {
                // openExternal returns false when the page cannot be opened, and only then a toast
                // says no browser could open it.
                Button(onClick = { if (!openExternal(context, "https://space.example/000000")) toast(context, "打不开浏览器") }) { Text("访问 B 站") }
            } else {
                OutlinedButton(enabled = false, onClick = {}) { Text("访问 B 站") }
            }
        }

        SectionCard("关于本软件") {
            Text(
                "本软件免费提供，仅供学习交流使用。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        SectionCard("关于联网") {
            Text(
                "联网只用于检查更新和激活授权。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(28.dp))

        // Copying the delegated state into a local val lets the null check smart-cast target. The
        // dialog lambdas below then read one stable non-null value.
        val target = updateTo
        if (target != null) {
            // The dialog closes by outside tap or back through onDismissRequest, or through either
            // button. The download button falls back to a fixed download page when downloadUrl is
            // blank, and it clears updateTo whether or not the page opened.
            AlertDialog(
                onDismissRequest = { updateTo = null },
                title = { Text("可以更新到 ${target.version}") },
                text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // A blank changelog shows a generic new-version message instead of an
                        // empty list. The enclosing column scrolls, so a long changelog stays
                        // readable inside the dialog.
                        Text(
                            if (target.changelog.isBlank()) {
                                "有新版本可以用了。"
                            } else {
                                "更新内容：\n\n${target.changelog}"
                            }
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        val url = target.downloadUrl.ifBlank { "https://download.example/app.html" }
                        openExternal(context, url)
                        updateTo = null
                    }) { Text("去下载") }
                },
                dismissButton = {
                    TextButton(onClick = { updateTo = null }) { Text("先不更新") }
                }
            )
        }
    }
}
