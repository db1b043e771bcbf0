/*
 * Models one rule condition as a type plus the parameters that type uses, and turns it into
 * display text or JSON. Each field is meaningful only for its own type. toJson writes just the
 * fields of the current type, and fromJson fills every absent field with its default, so a round
 * trip keeps the used values.
 */
package com.mirivo.app.rule

import com.mirivo.app.util.Numbers
import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    val type: CondType,
    val startMinute: Int = 0,
    val endMinute: Int = 0,
    val days: List<Int> = emptyList(),
    val words: List<String> = emptyList(),
    val exclude: Boolean = false,
    val minutes: Int = 0,
    val times: Int = 0
) {
    fun describe(): String = when (type) {
        CondType.IN_CONTACTS -> "号码在通讯录里"
        CondType.NOT_IN_CONTACTS -> "号码不在通讯录里"
        CondType.NOT_SERVICE_NUMBER -> "不是服务号"
        CondType.TIME_RANGE -> "时间在 ${Numbers.minuteToText(startMinute)} – ${Numbers.minuteToText(endMinute)} 之间"
        CondType.WEEKDAYS -> "星期" + days.joinToString("、") { weekdayName(it) }
        CondType.KEYWORD -> (if (exclude) "不包含" else "包含") + "关键词：" + words.joinToString("、")
        // For example, minutes 10 and times 3 read as "10 分钟内打来 3 次以上".
        CondType.REPEAT_WITHIN -> "$minutes 分钟内打来 $times 次以上"
    }

    /**
     * Values 1 to 6 map to Monday through Saturday; any other value, including 0 or 7, is shown as
     * Sunday.
     */
    private fun weekdayName(d: Int) = when (d) { 1 -> "一"; 2 -> "二"; 3 -> "三"; 4 -> "四"; 5 -> "五"; 6 -> "六"; else -> "日" }

    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type.id)
        if (type == CondType.TIME_RANGE) { put("start", startMinute); put("end", endMinute) }
        if (type == CondType.WEEKDAYS) put("days", JSONArray(days))
        if (type == CondType.KEYWORD) { put("words", JSONArray(words)); put("exclude", exclude) }
        if (type == CondType.REPEAT_WITHIN) { put("minutes", minutes); put("times", times) }
    }

    companion object {
        fun fromJson(o: JSONObject): Condition? {
            // An unknown type id drops the whole condition by returning null, so callers must skip
            // nulls. Missing parameters become 0, false or empty lists.
            val type = CondType.from(o.optString("type")) ?: return null
            return Condition(
                type = type,
                startMinute = o.optInt("start", 0),
                endMinute = o.optInt("end", 0),
                days = o.optJSONArray("days").toIntList(),
                words = o.optJSONArray("words").toStringList(),
                exclude = o.optBoolean("exclude", false),
                minutes = o.optInt("minutes", 0),
                times = o.optInt("times", 0)
            )
        }
    }
}
