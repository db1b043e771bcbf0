/*
 * Defines the auto-reply Rule data class, which converts itself to and from org.json objects; the
 * trigger, condition and action enums and Condition live in their own files. A Rule combines
 * trigger types, zero or more Conditions and one action, and RuleEngine checks each Condition by
 * its type. Each Condition uses only the fields its type needs. toJson writes just those fields,
 * while fromJson reads every field with a default, so absent keys become false, 0 or empty.
 * Parsing is lenient: unknown trigger ids and unreadable conditions are dropped rather than
 * failing the whole rule.
 */
package com.mirivo.app.rule

import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════
// 自动回复引擎（规则类型）
//
// 核心思想：把"收到什么事件→该不该回复→回复什么"这件事，拆成「触发事件」+
// 「零到多个条件」+「一个动作」。一条规则就是这三块的组合。
// ═══════════════════════════════════════════════════════════════════════════

/**
 * 一条规则 = 触发事件们 + 条件们 + 动作。
 * @param triggers 几种事件任一命中就评估
 */
data class Rule(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val builtin: Boolean,                // 是否预设规则
    val triggers: List<TriggerType>,
    val conditions: List<Condition>,
    val action: ActionType,
    val phraseKey: String,               // 回复用哪个话术主题/自定义话术
) {
    /** 触发事件组合的人话描述 */
    fun triggerText(): String =
        if (triggers.isEmpty()) "未设置" else triggers.joinToString(" / ") { it.label }

    fun actionText(phraseName: String?): String = when (action) {
        // With no display name, the raw phraseKey is shown instead.
        ActionType.REPLY_SMS -> "回复：「${phraseName ?: phraseKey}」"
        ActionType.DO_NOTHING -> "什么都不做"
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("enabled", enabled)
        put("builtin", builtin)
        // Triggers are stored as ids, so reading them back goes through TriggerType.from.
        put("triggers", JSONArray().also { a -> triggers.forEach { a.put(it.id) } })
        put("conditions", JSONArray().also { a -> conditions.forEach { a.put(it.toJson()) } })
        put("action", action.id)
        put("phraseKey", phraseKey)
    }

    companion object {
        fun fromJson(o: JSONObject): Rule? {
            // A missing or blank id rejects the whole rule.
            val id = o.optString("id").ifBlank { return null }
            val triggerArray = o.optJSONArray("triggers") ?: JSONArray()
            // Unknown trigger ids are silently dropped. A rule can therefore load with an empty
            // trigger list, and then no event ever reaches its conditions.
            val triggers = (0 until triggerArray.length()).mapNotNull { i ->
                TriggerType.from(triggerArray.optString(i))
            }
            // When the key is missing the range is empty, so the inner lookup runs only when the
            // array exists. Entries that are not objects, or that have unknown types, are skipped.
            val conditions = (0 until (o.optJSONArray("conditions")?.length() ?: 0)).mapNotNull { i ->
                o.optJSONArray("conditions")!!.optJSONObject(i)?.let { Condition.fromJson(it) }
            }
            // A missing enabled flag defaults to true and builtin to false. A missing or unknown
            // action becomes REPLY_SMS.
            return Rule(
                id = id,
                name = o.optString("name"),
                enabled = o.optBoolean("enabled", true),
                builtin = o.optBoolean("builtin", false),
                triggers = triggers,
                conditions = conditions,
                action = ActionType.from(o.optString("action")) ?: ActionType.REPLY_SMS,
                phraseKey = o.optString("phraseKey"),
            )
        }
    }
}
