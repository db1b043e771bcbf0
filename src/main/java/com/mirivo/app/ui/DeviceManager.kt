/*
 * Shows a dialog that fetches the devices bound to the stored code and lets the user remove any
 * device other than this one. All state lives in remembered Compose variables. load() runs on
 * first composition and fills devices and maxDevices. A remove click sets busy to that device's
 * id, calls removeDevice in the composition scope, and reloads the list on success. While busy is
 * non-blank, the close button, dismissal and every remove button are disabled, so only one removal
 * runs at a time and the dialog cannot close mid-request.
 */
package com.mirivo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mirivo.app.license.LicenseApi
import com.mirivo.app.license.LicenseStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 设备管理弹窗：列出绑定这个激活码的所有设备，可把不用的踢掉。 */
@Composable
fun DeviceManagerDialog(store: LicenseStore, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var devices by remember { mutableStateOf<List<LicenseApi.Device>>(emptyList()) }
    // Starts from the stored server value so the header shows a number before the fetch returns; a
    // successful load() overwrites it.
    var maxDevices by remember { mutableStateOf(store.serverMaxDevices) }
    var busy by remember { mutableStateOf("") }   // 正在移除的设备id
    var tip by remember { mutableStateOf("") }

    // Resets loading and error first so that a reload after a removal shows the reading state
    // again. A null response only sets the error text and leaves the previous devices list
    // untouched.
    suspend fun load() {
        loading = true; error = ""
        val r = LicenseApi.devices(store.code, store.deviceId)
        loading = false
        if (r == null) error = "连不上服务器，拿不到设备列表。检查一下网络再试。"
        else { devices = r.devices; maxDevices = r.maxDevices }
    }

    // The Unit key makes the initial load run once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    AlertDialog(
        onDismissRequest = { if (busy.isBlank()) onClose() },
        confirmButton = { TextButton(onClick = onClose, enabled = busy.isBlank()) { Text("关闭") } },
        title = { Text("设备管理") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(
                    "这个激活码最多可以在 $maxDevices 台设备上使用。换手机的时候，把不用的那台移除，新手机就能激活了。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))

                // Branch order matters: loading hides everything else, and an error hides a list
                // kept from an earlier successful load.
                if (loading) {
                    Text("正在读取…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                } else if (devices.isEmpty()) {
                    Text("还没有登记任何设备。", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    devices.forEach { d ->
                        Column(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        d.name + if (d.current) "（当前这台）" else "",
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = if (d.current) FontWeight.Bold else FontWeight.Normal
                                    )
                                    Text(
                                        "最后在线 " + agoText(d.lastSeen),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // The device marked current gets no remove button, so only other
                                // devices can be removed from this dialog.
                                if (!d.current) {
                                    TextButton(
                                        onClick = {
                                            busy = d.id; tip = ""
                                            scope.launch {
                                                val r = LicenseApi.removeDevice(store.code, d.id, store.deviceId)
                                                // busy is cleared before the result is checked, so
                                                // the buttons re-enable whether the removal
                                                // succeeded, was refused or got no reply.
                                                busy = ""
                                                if (r == null) tip = "连不上服务器，没能移除。"
                                                else if (!r.ok) tip = r.msg
                                                else {
                                                    // The success message stays visible after the
                                                    // refresh because load() never clears tip.
                                                    tip = r.msg
                                                    load()   // 刷新列表
                                                }
                                            }
                                        },
                                        enabled = busy.isBlank()
                                    ) { Text(if (busy == d.id) "移除中…" else "移除") }
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }

                // tip is drawn below the list whatever state it is in, so a removal message still
                // shows if the reload that follows fails.
                if (tip.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(tip, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Turns a last-seen time in epoch milliseconds into a relative label. Values of zero or less read
 * as unknown, and future times read as just now.
 */
private fun agoText(ms: Long): String {
    if (ms <= 0L) return "未知"
    val diff = System.currentTimeMillis() - ms
    if (diff < 0) return "刚刚"
    // Integer division truncates at every step. For example, 90 minutes ago gives min = 90 and h =
    // 1, so the label is one hour ago. Anything 30 or more days old falls through to a plain date.
    val min = diff / 60000
    if (min < 1) return "刚刚"
    if (min < 60) return "${min} 分钟前"
    val h = min / 60
    if (h < 24) return "${h} 小时前"
    val d = h / 24
    if (d < 30) return "${d} 天前"
    return try {
        // The formatter is created on each call with the default locale, so the date shows as
        // year-month-day.
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))
    } catch (_: Exception) { "很久以前" }
}
