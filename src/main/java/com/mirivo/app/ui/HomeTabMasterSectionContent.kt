/*
 * Shows a master on/off switch whose title and caption follow the shared `master` state, then a
 * line about start-on-boot status read from `Settings`. A toggle writes the new value to both the
 * in-memory state and `Settings`. The boot line shows the stored timestamp as "MM-dd HH:mm" in the
 * default locale, or a hint when no time is stored.
 */
package com.mirivo.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mirivo.app.Settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.HomeTabMasterSectionContent(settings: Settings, master: MutableState<Boolean>) {
    val title = if (master.value) "正在守护" else "已关闭"
    val body = if (master.value) "符合规则的事件会自动回复" else "什么都不回"
    SwitchRow(
        title,
        body,
        master.value
    ) { v ->
        master.value = v
        // Writing `master.value` first recomposes the texts at once, and persisting keeps the
        // choice across restarts.
        settings.setMasterEnabled(v)
    }
    HorizontalDivider(Modifier.padding(vertical = 10.dp))
    val lastBoot = settings.getLastBootMillis()
    // Any value of zero or below counts as no record, so only positive millis are formatted.
    val bootText = if (lastBoot > 0) {
        "开机自启动：已生效（上次 ${
            SimpleDateFormat(
                "MM-dd HH:mm",
                Locale.getDefault()
            ).format(Date(lastBoot))
        }）"
    } else {
        "开机自启动：还没有记录。重启一次手机后这里会显示时间。"
    }
    Text(
        bootText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
