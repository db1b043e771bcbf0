/*
 * One named set of reply lines, stored by PhraseStore as a JSON object {id, name, lines}.
 */
package com.mirivo.app.phrase

import com.mirivo.app.rule.toStringList

import org.json.JSONArray
import org.json.JSONObject

data class PhraseSet(val id: String, val name: String, val lines: List<String>) {

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("lines", JSONArray(lines))

    companion object {
        /** 没有 id 的条目返回 null，空白行丢掉。 */
        fun fromJson(o: JSONObject): PhraseSet? {
            val id = o.optString("id").ifBlank { return null }
            return PhraseSet(id, o.optString("name"), o.optJSONArray("lines").toStringList())
        }
    }
}
