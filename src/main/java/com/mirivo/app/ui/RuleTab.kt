/*
 * Builds the rules tab: a list that shows each stored rule's trigger, conditions and action and
 * lets the user enable, reorder, create or reset rules, plus a full-screen editor that takes the
 * list's place while one rule is open. RuleStore holds the data. Every change is written to it
 * first, and the list state is then re-read with RuleStore.all, so the order and flags on screen
 * follow what was stored. The editor works on a local draft copy and hands it back only through
 * onSave, so Cancel discards edits. The condition, minute and number fields turn raw text into
 * typed values before passing them up through onChange callbacks.
 */
package com.mirivo.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseStore
import com.mirivo.app.rule.ActionType
import com.mirivo.app.rule.CondType
import com.mirivo.app.rule.Condition
import com.mirivo.app.rule.Rule
import com.mirivo.app.rule.RuleStore
import com.mirivo.app.rule.TriggerType
import com.mirivo.app.util.Numbers

/** “规则”标签页：把各个触发事件与附加条件组合成自动处理规则。 */
@Composable fun RuleTab() {
    val ctx = LocalContext.current
    // Loaded once. After each store call below, the list is re-read, so the indices used by the
    // move buttons match the stored order.
    var rules by remember { mutableStateOf(RuleStore.all(ctx)) }
    // Holds the id of the rule being edited, or null for the list view. Only the id is kept, and
    // the rule is looked up again on each recomposition.
    var editingId by remember { mutableStateOf<String?>(null) }

    // 若启用的规则包含短信触发，保存时申请短信权限
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // 正在编辑某条规则时，显示编辑界面
    val editing = rules.firstOrNull { it.id == editingId }
    // If editingId is null, or names a rule that no longer exists in the list, editing is null and
    // the list is shown instead.
    if (editing != null) {
        RuleEditor(
            rule = editing,
            onSave = { updated ->
                RuleStore.upsert(ctx, updated)
                rules = RuleStore.all(ctx)
                editingId = null
                if (updated.enabled && TriggerType.SMS_RECEIVED in updated.triggers) {
                    // Runs only after the rule has been stored and the editor closed, and only for
                    // a rule that is both enabled and has an SMS trigger. Saving a disabled SMS
                    // rule asks for nothing.
                    smsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS))
                }
            },
            onDelete = {
                RuleStore.remove(ctx, editing.id)
                rules = RuleStore.all(ctx)
                editingId = null
            },
            onCancel = { editingId = null },
        )
        // Returning here means the list below is not composed while the editor is open.
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        // 简要说明规则机制
        Text(
            "从上往下，第一条满足条件的规则生效，后面的不再参与。想调整优先级就用「上移」。",
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )

        // The index is the rule's position in the stored order. It is passed directly to
        // RuleStore.move.
        rules.forEachIndexed { index, r ->
            val phraseName = if (r.phraseKey.isBlank()) null else PhraseStore.nameOf(ctx, r.phraseKey)
            SectionCard(r.name.ifBlank { "未命名规则" }) {
                Text("触发：" + r.triggerText(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                if (r.conditions.isNotEmpty())
                    Text("条件：" + r.conditions.joinToString("；") { it.describe() }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                else
                    Text("条件：无（所有情况都命中）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text("动作：" + r.actionText(phraseName), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                SwitchRow(if (r.enabled) "已启用" else "已停用", checked = r.enabled) {
                    // Writes the new enabled flag, then reloads the whole list so the label above
                    // flips with it.
                    RuleStore.setEnabled(ctx, r.id, it); rules = RuleStore.all(ctx)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Disabled on the first row, so move is never asked to go to index -1.
                    TextButton(onClick = { RuleStore.move(ctx, index, index - 1); rules = RuleStore.all(ctx) }, enabled = index > 0) { Text("上移") }
                    // Disabled on the last row. With a single rule, both move buttons are off.
                    TextButton(onClick = { RuleStore.move(ctx, index, index + 1); rules = RuleStore.all(ctx) }, enabled = index < rules.size - 1) { Text("下移") }
                    TextButton(onClick = { editingId = r.id }) { Text("编辑") }
                }
            }
        }

        // 新建规则：默认“未接电话”触发 + 发短信回复
        Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The new rule is stored before editingId is set, because the editor finds its rule by
            // id in the reloaded list.
            OutlinedButton(onClick = {
                val nr = Rule(
                    id = RuleStore.newId(), name = "新规则", enabled = true, builtin = false,
                    triggers = listOf(TriggerType.CALL_MISSED),
                    conditions = listOf(Condition(CondType.IN_CONTACTS)),
                    action = ActionType.REPLY_SMS, phraseKey = "contact_missed",
                )
                RuleStore.upsert(ctx, nr)
                rules = RuleStore.all(ctx)
                editingId = nr.id
            }) { Text("＋ 新建规则") }
            // Replaces the stored rules with the defaults, reloads the list, then shows a
            // confirmation toast.
            OutlinedButton(onClick = { RuleStore.resetToDefaults(ctx); rules = RuleStore.all(ctx); toast(ctx, "已恢复默认规则") }) { Text("恢复默认") }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** 规则编辑器（全屏件）。 */
@Composable private fun RuleEditor(
    rule: Rule,
    onSave: (Rule) -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed by id, so opening a different rule resets the draft, while recompositions for the same
    // rule keep unsaved edits.
    var r by remember(rule.id) { mutableStateOf(rule) }
    // The usable phrase list is computed once per editor, using the licence check at that moment.
    val phrases = remember { PhraseStore.allUsable(ctx, LicenseStore(ctx).canUseProPhrases) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        // 规则名称
        SectionCard("规则名称") {
            OutlinedTextField(
                value = r.name, onValueChange = { r = r.copy(name = it) },
                modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp),
            )
        }

        // 触发事件（多选）
        SectionCard("什么时候触发") {
            Text("可以多选。选中的任一事件发生，都会考虑这条规则。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            ChipRow(TriggerType.entries.map { it.label to (it in r.triggers) }) { idx ->
                val tt = TriggerType.entries[idx]
                // Toggles membership. Tapping a selected trigger removes it, and tapping an
                // unselected one appends it.
                r = r.copy(triggers = if (tt in r.triggers) r.triggers - tt else r.triggers + tt)
            }
            Spacer(Modifier.height(8.dp))
            val hint = r.triggers.joinToString("；") { it.hint }
            // With no triggers selected, the joined hint is empty and the placeholder is shown.
            Text(hint.ifBlank { "还没选触发条件" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // 附加条件
        SectionCard("附加条件") {
            Text("下面每一条都必须满足，规则才会生效。不添加条件就是「所有情况都命中」。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // Each condition is edited in place by its index. Removing one shifts the later
            // indices, and the list is re-rendered from the new copy.
            r.conditions.forEachIndexed { i, c ->
                ConditionEditor(c, onChange = { nc -> r = r.copy(conditions = r.conditions.toMutableList().apply { set(i, nc) }) },
                    onRemove = { r = r.copy(conditions = r.conditions.toMutableList().apply { removeAt(i) }) })
            }
            Spacer(Modifier.height(10.dp))
            Text("点一下添加条件：", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            // 选中的 Boolean 标记，让“添加”按钮不显得高亮——这里只是触发器，固定传 false 即可。
            ChipRow(CondType.entries.map { it.label to false }) { idx ->
                val ct = CondType.entries[idx]
                val nc = when (ct) {
                    // Default window is 1380 to 420 minutes, i.e. 23:00 to 07:00. The end is
                    // smaller than the start, which the hint text describes as crossing midnight.
                    CondType.TIME_RANGE -> Condition(ct, startMinute = 23 * 60, endMinute = 7 * 60)
                    // Days use 1 for Monday through 7 for Sunday, matching the weekday chips in
                    // ConditionEditor.
                    CondType.WEEKDAYS -> Condition(ct, days = listOf(1, 2, 3, 4, 5))
                    CondType.KEYWORD -> Condition(ct, words = emptyList(), exclude = false)
                    CondType.REPEAT_WITHIN -> Condition(ct, minutes = 10, times = 2)
                    else -> Condition(ct)
                }
                // Appends a new condition each tap. The same type can be added more than once.
                r = r.copy(conditions = r.conditions + nc)
            }
        }

        // 动作
        SectionCard("做什么") {
            // Single choice: tapping a chip replaces the action, so exactly one chip shows as
            // selected.
            ChipRow(ActionType.entries.map { it.label to (r.action == it) }) { r = r.copy(action = ActionType.entries[it]) }
            Spacer(Modifier.height(6.dp))
            val desc = if (r.action == ActionType.DO_NOTHING)
                "命中这条规则时不做任何事。可以用来屏蔽某些情况 —— 比如「陌生人连打三次就别打扰我」。"
            else
                "命中这条规则时，自动发一条短信。"
            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // 动作=发短信时选套话
        if (r.action == ActionType.REPLY_SMS) {
            SectionCard("回复哪一套话术") {
                Text("话术内容在「话术」页里编辑。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                // Stores the phrase id, not its name. The list view later resolves it back through
                // PhraseStore.nameOf.
                ChipRow(phrases.map { it.name to (r.phraseKey == it.id) }) { r = r.copy(phraseKey = phrases[it].id) }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Passes the draft to the caller. Nothing is written to RuleStore until RuleTab's
            // onSave runs.
            Button(onClick = { onSave(r) }) { Text("保存") }
            OutlinedButton(onClick = onCancel) { Text("取消") }
            // Deletes by the id of the rule the editor was opened with, regardless of unsaved
            // draft edits.
            TextButton(onClick = onDelete) { Text("删除规则") }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** 一条附加条件的可视化编辑。 */
@Composable private fun ConditionEditor(
    c: Condition,
    onChange: (Condition) -> Unit,
    onRemove: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(c.type.label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            TextButton(onClick = onRemove) { Text("移除") }
        }
        // Types without a branch carry no parameters and only show a note.
        when (c.type) {
            CondType.TIME_RANGE -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each field edits one bound, and the other bound is carried over unchanged by
                    // copy.
                    MinuteField("从", c.startMinute) { onChange(c.copy(startMinute = it)) }
                    Spacer(Modifier.width(10.dp))
                    MinuteField("到", c.endMinute) { onChange(c.copy(endMinute = it)) }
                }
                Spacer(Modifier.height(4.dp))
                Text("格式 HH:mm。结束时间比开始时间小表示跨过午夜，例如 23:00 到 07:00。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            CondType.WEEKDAYS -> {
                // Chip index 0 ("一") maps to day 1 and index 6 ("日") maps to day 7.
                val items = listOf("一","二","三","四","五","六","日").mapIndexed { i, s -> s to ((i + 1) in c.days) }
                ChipRow(items) { i -> val d = i + 1
                    val nd = if (d in c.days) c.days - d else c.days + d
                    // Keeps days sorted. For example, [1,2,3,4,5] plus Sunday gives [1,2,3,4,5,7].
                    onChange(c.copy(days = nd.sorted())) }
            }
            CondType.KEYWORD -> {
                // 保留用户输入的原文，只把拆分后的关键字回传；原文拆出的词和条件不一致时（换了条件）才按条件重写
                val split = { s: String -> s.split(" ", ",", "，", "、").map { it.trim() }.filter { it.isNotEmpty() } }
                val text = remember { mutableStateOf(c.words.joinToString(" ")) }
                OutlinedTextField(
                    value = text.value.takeIf { split(it) == c.words } ?: c.words.joinToString(" "),
                    onValueChange = { raw ->
                        text.value = raw
                        onChange(c.copy(words = split(raw)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("关键字（空格或逗号分隔）") },
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(6.dp))
                // Flips exclude only. The words list stays as entered.
                SwitchRow("反选", "打开后表示「不包含这些词」时才算命中", checked = c.exclude) { onChange(c.copy(exclude = it)) }
            }
            CondType.REPEAT_WITHIN -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // NumberField reports values only in 0..999, since it keeps at most three
                    // digits.
                    NumberField("分钟", c.minutes, { onChange(c.copy(minutes = it)) })
                    Spacer(Modifier.width(10.dp))
                    NumberField("次", c.times, { onChange(c.copy(times = it)) })
                }
                Spacer(Modifier.height(4.dp))
                // The hint states the count includes the current event, so 2 times means the
                // second event within the window.
                Text("含当前这一次。例如「10 分钟 2 次」表示同一个号码 10 分钟内打来第 2 次时命中。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            else -> Text("这条不需要额外参数。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(4.dp))
        HorizontalDivider()
    }
}

/** HH:mm 时间格。 */
@Composable private fun MinuteField(label: String, value: Int, onChange: (Int) -> Unit) {
    // Rebuilt when value changes. A parsed edit therefore redraws the field from minuteToText of
    // the new minute count.
    val txt = remember(value) { mutableStateOf(Numbers.minuteToText(value)) }
    OutlinedTextField(
        value = txt.value,
        onValueChange = { raw ->
            txt.value = raw
            parseTimeOfDay(raw)?.let(onChange)
        },
        modifier = Modifier.width(120.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** 数字输入格（分钟/次数用），只允许数字，最多 3 位。 */
@Composable private fun NumberField(label: String, value: Int, onChange: (Int) -> Unit) {
    val txt = remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = txt.value,
        onValueChange = { raw ->
            val filtered = raw.filter { it.isDigit() }.take(3)
            txt.value = filtered
            filtered.toIntOrNull()?.let(onChange)
        },
        modifier = Modifier.width(110.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** 把 "HH:mm" 解析成"从 0 点起的分钟数"；解析不出来返回 null。 */
private fun parseTimeOfDay(raw: String): Int? {
    // Full-width colons and dots are accepted as separators. For example, "7：05" and "7.05" both
    // become "7:05".
    val txt = raw.trim()
        .replace("：", ":")
        .replace(".", ":")
    val parts = txt.split(":")
    // A bare hour such as "7", or extra parts such as "1:2:3", is rejected.
    if (parts.size != 2) return null
    val h = parts[0].trim().toIntOrNull() ?: return null
    val m = parts[1].trim().toIntOrNull() ?: return null
    // Rejects 24:00 and minutes of 60 or more, so results lie in 0..1439.
    if (h !in 0..23 || m !in 0..59) return null
    // For example, "23:30" gives 23*60+30 = 1410.
    return h * 60 + m
}
