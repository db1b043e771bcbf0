/*
 * Renders an editor for the stored phrase sets: every set appears as an editable card, or as a
 * read-only summary if the license check locks it, and a button appends a new set. The list lives
 * in one Compose state that is reloaded from PhraseStore after every write. Each write is
 * therefore store-first, then reload. A separate activation counter changes when activation
 * succeeds, which forces the locked-id set to be recomputed even if the list itself has not
 * changed.
 */
package com.mirivo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseSet
import com.mirivo.app.phrase.PhraseStore

/**
 * 「话术」Tab：可视化编辑话术集合。
 * 每次回复从对应话术里随机挑一句。
 */
@Composable
fun PhraseTab() {
    val context = LocalContext.current
    // Remembered so one LicenseStore instance is kept across recompositions and shared by the
    // activation card and the lock check.
    val license = remember { LicenseStore(context) }
    // 当前话术列表，增删改后从 PhraseStore 重新读取
    val phrases = remember { mutableStateOf(PhraseStore.all(context)) }
    // 激活计数：激活成功后 +1，用于让锁定状态重新计算
    val activationTick = remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "一行一句。每次回复会从对应的话术里随机挑一句，比固定一句更像真人。",
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // 激活入口
        ActivationCard(
            store = license,
            onActivated = {
                activationTick.value = activationTick.value + 1
                phrases.value = PhraseStore.all(context)
            }
        )

        // 以 activationTick 和话术列表为 key，任一变化就重新计算哪些话术被锁定
        // Recomputed only when the activation counter or the list value changes. The counter
        // matters because activating can change the lock result for sets whose data is identical.
        val lockedIds = remember(activationTick.value, phrases.value) {
            phrases.value.filter { isPhraseLocked(license, it.id) }.map { it.id }.toSet()
        }

        // Locked sets get no save or delete callbacks, so they cannot be edited from this screen
        // until the lock check passes.
        phrases.value.forEach { set ->
            if (set.id in lockedIds) {
                // 锁定的话术只展示摘要
                LockedPhraseCard(set, onUnlock = { toast(context, "在上面「漫画话术包」那张卡片里填激活码，就能解锁") })
            } else {
                PhraseCard(
                    set = set,
                    onSave = { updated ->
                        PhraseStore.upsert(context, updated)
                        phrases.value = PhraseStore.all(context)
                        toast(context, "已保存")
                    },
                    onDelete = {
                        PhraseStore.remove(context, set.id)
                        phrases.value = PhraseStore.all(context)
                        toast(context, "已删除")
                    }
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
            // A new set always starts with one placeholder line, so it is never empty. The list is
            // reloaded afterwards so the new card appears.
            OutlinedButton(onClick = {
                PhraseStore.upsert(
                    context,
                    PhraseSet(PhraseStore.newId(), "新话术", listOf("在这里写第一句"))
                )
                phrases.value = PhraseStore.all(context)
            }) { Text("＋ 新建话术") }
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun LockedPhraseCard(set: PhraseSet, onUnlock: () -> Unit) {
    // For a set with no lines, the firstOrNull/orEmpty pair shows empty text instead of failing.
    SectionCard(title = "🔒 ${set.name}") {
        // 只露出首句
        Text(
            set.lines.firstOrNull().orEmpty(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "共 ${set.lines.size} 句 · 激活后可用",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onUnlock) { Text("激活解锁") }
        }
    }
}

@Composable
private fun PhraseCard(
    set: PhraseSet,
    onSave: (PhraseSet) -> Unit,
    onDelete: () -> Unit
) {
    // Keyed by set.id, so typed text survives recomposition and resets only when this card is
    // bound to a different set. After a save the same id keeps what was typed.
    val name = remember(set.id) { mutableStateOf(set.name) }
    // The lines are joined into one multi-line field for editing, e.g. ["a","b"] becomes "a\nb".
    // The save button splits them back apart.
    val lines = remember(set.id) { mutableStateOf(set.lines.joinToString("\n")) }

    // The title uses the saved name, not the typed one, so it changes only after a save reloads
    // the list.
    SectionCard(title = set.name.ifBlank { "未命名" }) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("话术名称（唯一标识用）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = lines.value,
            onValueChange = { lines.value = it },
            label = { Text("每行一句（随机挑一句回复）") },
            minLines = 5,
            maxLines = 14,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each line is trimmed and blank lines are dropped, e.g. " hi \n\n yo" yields
            // ["hi","yo"]. If every line is blank, the previous lines are kept so a set is never
            // saved empty. copy keeps the id, so the upsert replaces this set rather than adding
            // one.
            Button(onClick = {
                val parsed = lines.value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                onSave(
                    set.copy(
                        name = name.value.trim().ifBlank { "未命名" },
                        lines = parsed.ifEmpty { set.lines }
                    )
                )
            }) { Text("保存") }
            // Removes the set by id at once, with no confirmation step.
            OutlinedButton(onClick = onDelete) { Text("删除") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "标识：${set.id}（规则里按这个引用）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(2.dp))
        // The count reflects the saved lines, not the unsaved text in the field above.
        Text(
            "共 ${set.lines.size} 句",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
