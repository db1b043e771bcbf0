/*
 * Builds the licence card and the quota banner, reading every figure from a LicenseStore.
 * ActivationCard keeps the typed code, the status tip and a busy flag in remembered state. It
 * shows one block for each LicenseState and runs activation in a coroutine whose result rewrites
 * the tip. DeviceRow and CodeInput only draw and pass on callbacks. QuotaBanner creates its own
 * store and shows at most one warning, the first rule that matches.
 */
package com.mirivo.app.ui

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mirivo.app.license.ActivateResult
import com.mirivo.app.license.LicenseState
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseStore

import kotlinx.coroutines.launch

/**
 * 授权卡片：显示当前方案、购买入口、激活码输入、设备管理。
 */
@Composable
fun ActivationCard(
    store: LicenseStore,
    onActivated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var tip by remember { mutableStateOf("") }
    var tipBad by remember { mutableStateOf(false) }
    // Set before the coroutine starts and cleared in every result branch; it stops doActivate from
    // running twice and disables the field and both input buttons while a request runs.
    var busy by remember { mutableStateOf(false) }
    var showDevices by remember { mutableStateOf(false) }

    // Trims the code first, so a pasted code with spaces around it is sent without them; a blank
    // code or a running request returns without doing anything.
    fun doActivate() {
        val c = input.trim()
        if (c.isBlank() || busy) return
        busy = true; tipBad = false; tip = "正在连接服务器…"
        // The coroutine belongs to this composition's scope, which cancels it if the card leaves
        // the screen.
        scope.launch {
            when (val r = store.activate(c)) {
                is ActivateResult.Ok -> {
                    busy = false; tipBad = false
                    // The device count is added only when the server reported one: with
                    // deviceCount 2 and serverMaxDevices 3 the tip ends in 2 / 3, and with 0 the
                    // sentence simply ends.
                    tip = "激活成功！${r.kind.title}" +
                        if (r.deviceCount > 0) "，这台码已登记 ${r.deviceCount} / ${store.serverMaxDevices} 台设备。" else "。"
                    // The field is cleared before onActivated runs, so the caller already sees the
                    // card reset.
                    input = ""
                    onActivated()
                }
                is ActivateResult.Rejected -> { busy = false; tipBad = true; tip = r.msg }
                is ActivateResult.Offline -> { busy = false; tipBad = true; tip = r.msg }
            }
        }
    }

    SectionCard("不限量 · 漫画话术包", modifier) {
        Text(store.statusText(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))

        // Only the TRIAL and FREE blocks offer the code input; the paid states show the stored
        // code and the device row instead.
        when (store.state) {
            LicenseState.PRO, LicenseState.FAMILY -> {
                Text("谢谢支持！自动回复不限量，30 条漫画话术全部解锁，以后新增的话术也直接可用。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                Text("激活码：" + store.code, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                DeviceRow(store, onManageDevices = { showDevices = true })
            }

            LicenseState.MONTH -> {
                Text("还有 ${store.monthDaysLeft} 天到期。到期后自动回到免费版（每月 10 条），不会停用、也不用你操心续费。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                Text("想长期用的话：升级永久版补 " + PRICE_UPGRADE + " 元就行 —— 已经付过的 " + PRICE_MONTH + " 元不白花。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                DeviceRow(store, onManageDevices = { showDevices = true })
            }

            LicenseState.TRIAL -> {
                Text("全功能试用，还剩 ${store.trialDaysLeft} 天：自动回复不限量，30 条漫画话术也全部能用。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                Text("试用结束之后，免费版每月还能自动回 10 条 —— 不会完全不能用。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // The same setter serves typing and pasting, so a paste replaces whatever was
                // typed.
                CodeInput(input, { input = it }, { input = it }, ::doActivate, enabled = !busy)
            }

            LicenseState.FREE -> {
                val left = store.freeLeft()
                Text("本月还能自动回 ${left} 条（每月 10 条）。额度用完这个月就不再自动回复了，下个月自动恢复。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                Text("规则、话术、自己的设置都不会动 —— 只是「自动发短信」这一步停了。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The reason text, and the device row when a code is stored, appear only when the
                // store returns a non-blank reason.
                val r = store.serverReasonText()
                if (r.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(r, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    if (store.code.isNotBlank()) DeviceRow(store, onManageDevices = { showDevices = true })
                }
                Spacer(Modifier.height(12.dp))
                CodeInput(input, { input = it }, { input = it }, ::doActivate, enabled = !busy)
            }
        }

        if (tip.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(tip, color = if (tipBad) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "怎么买（去爱发电直接付款，激活码会自动发给你）：\n" +
                "· 体验 $PRICE_MONTH 元 / 30 天 —— 不限量，先试试\n" +
                "· 永久版 $PRICE_PRO 元 —— 一次买断（买过月付的补 $PRICE_UPGRADE 元）\n" +
                "一个码最多 3 台设备，换手机可以在下面移除旧设备。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If the group cannot be opened, the number is copied to the clipboard and a toast
            // says so, so the tap still gives the user something.
            OutlinedButton(onClick = {
                val ok = openQqGroup(context, QQ_GROUP)
                if (!ok) {
                    copyToClipboard(context, "QQ群号", QQ_GROUP)
                    toast(context, "没找到 QQ，群号已复制：$QQ_GROUP")
                }
            }) { Text("加 QQ群反馈") }
            OutlinedButton(onClick = { openExternal(context, BUY_URL) }) { Text("一键购买") }
        }
    }

    // The dialog sits outside the card and opens when any DeviceRow's manage button sets
    // showDevices.
    if (showDevices) {
        DeviceManagerDialog(store, onClose = { showDevices = false })
    }
}

@Composable
private fun DeviceRow(store: LicenseStore, onManageDevices: () -> Unit) {
    // Draws nothing when no code is stored, so callers can place it in any state.
    if (store.code.isBlank()) return
    Spacer(Modifier.height(10.dp))
    Text("这台码已登记 ${store.serverDeviceCount} / ${store.serverMaxDevices} 台设备。",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(6.dp))
    OutlinedButton(onClick = onManageDevices) { Text("管理设备") }
}

@Composable
private fun CodeInput(
    value: String,
    onValueChange: (String) -> Unit,
    onPaste: (String) -> Unit,
    onSubmit: () -> Unit,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        label = { Text("把激活码粘贴到这里") },
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button stays disabled while the field is blank, which matches the blank check in
        // doActivate. The label switches to the busy wording whenever input is disabled.
        Button(onSubmit, enabled = enabled && value.isNotBlank()) { Text(if (enabled) "激活" else "激活中…") }
        // Paste reads the trimmed first clip item. An empty result leaves the field unchanged and
        // only shows a toast.
        OutlinedButton(enabled = enabled, onClick = {
            val clip = readClipboard(context)
            if (clip.isBlank()) toast(context, "剪贴板里没有文字")
            else { onPaste(clip); toast(context, "已粘贴") }
        }) { Text("从剪贴板粘贴") }
    }
}

/** 仅 PRO 的话术是否该被锁 */
fun isPhraseLocked(store: LicenseStore, id: String): Boolean {
    // A phrase is locked only when PhraseStore marks it as pro and the store denies pro phrases.
    // Every other phrase stays open in every state.
    return PhraseStore.isPro(id) && !store.canUseProPhrases
}

/** 额度提示条：免费额度快用完、即将到期、联网校验快超期或已超期时显示 */
@Composable
fun QuotaBanner() {
    val context = LocalContext.current
    // The banner builds its own LicenseStore, kept for the life of the composition, so it reads
    // state apart from the store passed to ActivationCard.
    val store = remember { LicenseStore(context) }
    // Rules are tried in order and only the first match is shown. For FREE with freeUsed 1 and
    // freeLeft 2, the quota text wins even if a grace rule also holds. freeUsed > 0 keeps this
    // warning hidden until at least one reply has been counted.
    val msg = when {
        store.state == LicenseState.FREE && store.freeUsed > 0 && store.freeLeft() <= 3 ->
            "本月免费额度只剩 ${store.freeLeft()} 条，用完这个月就不再自动回复了（下个月自动恢复）。想不限量，到「话术」页激活就行。"
        store.state == LicenseState.TRIAL && store.trialDaysLeft <= 1 ->
            "全功能试用只剩 1 天。试用结束后每月还能免费回 10 条，想不限量到「话术」页激活。"
        store.state == LicenseState.MONTH && store.monthDaysLeft <= 3 ->
            "体验版还剩 ${store.monthDaysLeft} 天到期（到期自动回到免费额度，不影响使用）。"
        store.graceExpired && store.code.isNotBlank() -> store.serverReasonText()
        // The shown day count is 7 minus graceDaysLeft, so graceDaysLeft 2 reads as 5 days and 0
        // reads as 7.
        store.code.isNotBlank() && !store.graceExpired && store.graceDaysLeft <= 2 ->
            "已经有 ${7 - store.graceDaysLeft} 天没能联网校验了。为了不影响使用，方便的时候连一下网。"
        else -> ""
    }
    // An empty message draws nothing, not even the card frame.
    if (msg.isBlank()) return
    SectionCard(title = "提示") {
        Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

private fun readClipboard(context: Context): String {
    // A missing clipboard service, an empty clip or a first item with no text all give an empty
    // string. The paste button treats that as nothing to paste.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
    return (cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: "").trim()
}

// 购买与价格配置
private const val BUY_URL = "https://store.example/buy.html"
private const val QQ_GROUP = "123456789"
/**
 * Prices are kept as strings and are only placed into the texts above; nothing calculates with
 * them.
 */
private const val PRICE_MONTH = "3"
private const val PRICE_PRO = "9.9"
private const val PRICE_UPGRADE = "6.9"
