/*
 * Defines the auto-reply rule model: the trigger, condition and action enums, plus the Condition
 * and Rule data classes, which convert themselves to and from org.json objects. A Rule combines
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

/** 引擎认识的"事件"种类 —— 对应一件会发生在手机上的事 */
enum class TriggerType(val id: String, val label: String) {
    CALL_ENDED("call_ended", "通话接通并已挂断"),
    CALL_REJECTED("call_rejected", "拒接了来电"),
    CALL_MISSED("call_missed", "未接来电（无应答）"),
    SMS_RECEIVED("sms_received", "收到短信");

    companion object {
        /**
         * Matches on the stored id, not the label. A null or unrecognized id yields null, which
         * Rule.fromJson uses to skip unknown triggers.
         */
        fun from(id: String?): TriggerType? = entries.find { it.id == id }
    }
}

enum class CondType(val id: String, val label: String) {
    IN_CONTACTS("in_contacts", "发件人在通讯录里"),
    NOT_IN_CONTACTS("not_in_contacts", "发件人【不在】通讯录里"),
    NOT_SERVICE_NUMBER("not_service_number", "不是 95 / 10 开头的服务号"),
    TIME_RANGE("time_range", "当前时间在某段时间内"),
    WEEKDAYS("weekdays", "当前是星期几"),
    KEYWORD("keyword", "短信内容包含/不包含关键词"),
    REPEAT_WITHIN("repeat_within", "在一段时间内同一个号码来信超过 N 次"),
}

enum class ActionType(val id: String) {
    REPLY_SMS("reply_sms"),
    DO_NOTHING("do_nothing");

    companion object {
        /**
         * A null or unknown id returns null, and Rule.fromJson then falls back to REPLY_SMS.
         */
        fun from(id: String?): ActionType? = entries.find { it.id == id }
    }
}

/**
 * 一条规则里的「条件」。只用到与其 type 对应的那几个字段，其余留默认值即可
 * （存成 JSON 时也只写这几个字段）。
 */
data class Condition(
    val type: CondType,
    val exclude: Boolean = false,        // KEYWORD：true=不包含才回
    val words: List<String> = emptyList(),   // KEYWORD：关键词
    val startMinute: Int = 0,            // TIME_RANGE：起始分钟数（一天中第几分钟）
    val endMinute: Int = 0,              // TIME_RANGE：结束分钟数
    val days: List<Int> = emptyList(),   // WEEKDAYS：1=周一 … 7=周日
    val minutes: Int = 0,                // REPEAT_WITHIN：时间窗（分钟）
    val times: Int = 0,                  // REPEAT_WITHIN：要求最少次数
) {
    /** 这条条件是否有效（填写得完整） */
    val isComplete: Boolean
        get() = when (type) {
            // Blank entries don't count here, just as the engine skips blank words when searching
            // the body.
            CondType.KEYWORD -> words.any { it.isNotBlank() }
            CondType.TIME_RANGE -> true      // 都有默认值，总是完整
            CondType.WEEKDAYS -> days.isNotEmpty()
            // Needs a window of at least one minute and a count of at least 2, so times=1 counts
            // as incomplete.
            CondType.REPEAT_WITHIN -> minutes > 0 && times > 1
            CondType.IN_CONTACTS, CondType.NOT_IN_CONTACTS, CondType.NOT_SERVICE_NUMBER -> true
        }

    /** 人话描述，用来在界面上显示 */
    fun describe(): String = when (type) {
        CondType.IN_CONTACTS -> "发件人在通讯录里"
        CondType.NOT_IN_CONTACTS -> "发件人【不在】通讯录里"
        CondType.NOT_SERVICE_NUMBER -> "不是 95/10 开头的服务号"
        CondType.TIME_RANGE -> "当前时间在 ${fmtTime(startMinute)} – ${fmtTime(endMinute)} 之间"
        // Days are sorted only for display; the stored list keeps its own order.
        CondType.WEEKDAYS -> "当前是 ${days.sorted().joinToString("、") { "周" + dayName(it) }}"
        CondType.KEYWORD -> "短信内容 ${if (exclude) "【不】" else ""}包含：「${words.joinToString("、")}」"
        CondType.REPEAT_WITHIN -> "${minutes} 分钟内来了 ${times} 条以上的短信"
    }

    /**
     * Writes the type id plus only the fields that type uses. The other fields come back as
     * constructor defaults after fromJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type.id)
        when (type) {
            CondType.KEYWORD -> {
                put("exclude", exclude)
                put("words", JSONArray(words))
            }
            CondType.TIME_RANGE -> {
                put("start", startMinute)
                put("end", endMinute)
            }
            CondType.WEEKDAYS -> put("days", JSONArray(days))
            CondType.REPEAT_WITHIN -> {
                put("minutes", minutes)
                put("times", times)
            }
            else -> {}
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Condition? {
            // A missing or unknown type rejects the whole condition, and Rule.fromJson then leaves
            // it out of the list.
            val type = CondType.entries.find { it.id == o.optString("type") } ?: return null
            // Every field is read whatever the type, with the same defaults as the constructor.
            return Condition(
                type = type,
                exclude = o.optBoolean("exclude", false),
                words = o.optJSONArray("words").strings(),
                startMinute = o.optInt("start", 0),
                endMinute = o.optInt("end", 0),
                days = o.optJSONArray("days").ints(),
                minutes = o.optInt("minutes", 0),
                times = o.optInt("times", 0),
            )
        }
    }
}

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
