/*
 * Persists the rules as one JSON array string in a private SharedPreferences file, next to an
 * integer version. all() is the only read path. When nothing is stored, or the version differs
 * from CURRENT_VERSION, it rebuilds the list with the current built-in rules first and the
 * user-created rules after, then saves it. Every mutator reads the whole list through all(),
 * changes it in memory and writes the full array back, so the saved order is exactly the list
 * order.
 */
package com.mirivo.app.rule

import android.content.Context
import org.json.JSONArray

/**
 * 规则存储，保存在本地 SharedPreferences。
 *
 * 出厂带一组内置规则，用户可以自行增删、修改和排序。
 */
object RuleStore {
    private const val PREFS = "rule_store"
    private const val KEY = "rules"

    /**
     * A missing version reads as 0, and any value other than CURRENT_VERSION makes all() refresh
     * the built-in rules.
     */
    private const val VERSION_KEY = "rules_version"
    private const val CURRENT_VERSION = 3

    /** 出厂内置规则，按顺序排列。 */
    fun builtins(): List<Rule> = listOf(
        Rule(
            id = "b_night",
            name = "深夜的熟人来电",
            enabled = true,
            builtin = true,
            triggers = listOf(TriggerType.CALL_MISSED, TriggerType.CALL_REJECTED),
            conditions = listOf(
                Condition(CondType.IN_CONTACTS),
                Condition(CondType.TIME_RANGE, startMinute = 23 * 60, endMinute = 7 * 60),
            ),
            action = ActionType.REPLY_SMS,
            phraseKey = "night",
        ),
        Rule(
            id = "b_contact_rejected",
            name = "熟人 · 你按掉了电话",
            enabled = true,
            builtin = true,
            triggers = listOf(TriggerType.CALL_REJECTED),
            conditions = listOf(Condition(CondType.IN_CONTACTS)),
            action = ActionType.REPLY_SMS,
            phraseKey = "contact_rejected",
        ),
        Rule(
            id = "b_contact_missed",
            name = "熟人 · 你没接到",
            enabled = true,
            builtin = true,
            triggers = listOf(TriggerType.CALL_MISSED),
            conditions = listOf(Condition(CondType.IN_CONTACTS)),
            action = ActionType.REPLY_SMS,
            phraseKey = "contact_missed",
        ),
        Rule(
            id = "b_stranger_missed",
            name = "陌生号码 · 礼貌回一条",
            enabled = true,
            builtin = true,
            triggers = listOf(TriggerType.CALL_MISSED, TriggerType.CALL_REJECTED),
            conditions = listOf(
                Condition(CondType.NOT_IN_CONTACTS),
                Condition(CondType.NOT_SERVICE_NUMBER),
            ),
            action = ActionType.REPLY_SMS,
            phraseKey = "stranger_missed",
        ),
        Rule(
            id = "b_sms_contact",
            name = "熟人发来短信",
            enabled = false,
            builtin = true,
            triggers = listOf(TriggerType.SMS_RECEIVED),
            conditions = listOf(
                Condition(CondType.IN_CONTACTS),
                Condition(CondType.NOT_SERVICE_NUMBER),
            ),
            action = ActionType.REPLY_SMS,
            phraseKey = "sms_reply",
        ),
        Rule(
            id = "b_repeat_urgent",
            name = "短时间内连打（认为有急事）",
            enabled = false,
            builtin = true,
            triggers = listOf(TriggerType.CALL_MISSED),
            conditions = listOf(
                Condition(CondType.REPEAT_WITHIN, minutes = 10, times = 2),
            ),
            action = ActionType.DO_NOTHING,
            phraseKey = "",
        ),
    )

    /**
     * Example: stored version 2 holding a modified b_night and a user rule r_x returns the six
     * current built-ins followed by r_x, so edits to built-in rules are dropped on a version
     * change.
     */
    fun all(context: Context): List<Rule> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null)
        val version = prefs.getInt(VERSION_KEY, 0)

        // 版本不符时用当前内置规则替换旧的内置规则，保留用户自建规则。
        if (raw == null || version != CURRENT_VERSION) {
            // Stored JSON that cannot be parsed yields an empty list here, so in that case no user
            // rules are carried over either.
            val storedRules = raw?.let { parse(it) }.orEmpty()
            val withoutBuiltin = storedRules.filter { !it.builtin }
            val reset = builtins() + withoutBuiltin
            write(context, reset)
            // The version is saved after the rebuilt list, in a separate edit.
            prefs.edit().putInt(VERSION_KEY, CURRENT_VERSION).apply()
            return reset
        }

        // An empty parsed list, from bad JSON or after every rule was removed, reads back as the
        // built-ins without being written.
        return parse(raw)
            .ifEmpty { builtins() }
    }

    fun save(context: Context, rules: List<Rule>) = write(context, rules)

    /** 新增或按 id 覆盖一条。 */
    fun upsert(context: Context, rule: Rule) {
        val cur = all(context).toMutableList()
        // An existing id is replaced in place and keeps its position; a new id is appended at the
        // end.
        val i = cur.indexOfFirst { it.id == rule.id }
        if (i >= 0) cur[i] = rule else cur.add(rule)
        save(context, cur)
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun remove(context: Context, id: String) =
        save(context, all(context).filterNot { it.id == id })

    fun setEnabled(context: Context, id: String, enabled: Boolean) =
        save(context, all(context).map { if (it.id == id) it.copy(enabled = enabled) else it })

    /** 拖动排序。 */
    fun move(context: Context, from: Int, to: Int) {
        val cur = all(context).toMutableList()
        // Out-of-range or equal indices return without writing anything.
        if (from !in cur.indices || to !in cur.indices || from == to) return
        // to indexes the original list and stays valid after the removal; for example [A,B,C] with
        // from 0 and to 2 becomes [B,C,A].
        cur.add(to, cur.removeAt(from))
        save(context, cur)
    }

    /** 恢复出厂：丢弃用户自建与对内置的修改，回到内置规则。 */
    fun resetToDefaults(context: Context) = save(context, builtins())

    /**
     * Encodes the current millisecond in base 36, so two calls within the same millisecond return
     * the same id.
     */
    fun newId(): String = "r_" + System.currentTimeMillis().toString(36)

    /**
     * Elements that are not objects are skipped; any exception discards the whole array and
     * returns an empty list rather than a partial one.
     */
    private fun parse(raw: String): List<Rule> = try {
        JSONArray(raw).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { obj -> Rule.fromJson(obj) } }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following all() already sees the new list.
     */
    private fun write(context: Context, rules: List<Rule>) {
        val arr = JSONArray()
        rules.forEach { arr.put(it.toJson()) }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
