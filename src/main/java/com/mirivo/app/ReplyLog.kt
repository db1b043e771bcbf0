/*
 * The reply log that the home screen lists: one record for each handled event, sent or skipped,
 * kept as a JSON array in private SharedPreferences, newest first and capped at MAX records.
 */
package com.mirivo.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** 一行回复日志。ringMillis 为 0 表示不是来电（短信、测试发送）。 */
data class ReplyRecord(
    val time: Long,
    val number: String,
    val ringMillis: Long,
    val title: String,
    val reason: String,
)

object ReplyLog {
    private const val PREFS = "reply_log"
    private const val KEY = "records"
    private const val MAX = 200

    fun add(context: Context, number: String, ringMillis: Long, title: String, reason: String) {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = read(sp.getString(KEY, "[]"))
        val arr = JSONArray().put(
            JSONObject().put("t", System.currentTimeMillis()).put("n", number)
                .put("ring", ringMillis).put("title", title).put("reason", reason)
        )
        for (i in 0 until minOf(old.length(), MAX - 1)) arr.put(old.get(i))
        sp.edit().putString(KEY, arr.toString()).apply()
    }

    /** 全部记录，新的在前。 */
    fun all(context: Context): List<ReplyRecord> {
        val arr = read(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                ReplyRecord(it.optLong("t"), it.optString("n"), it.optLong("ring"), it.optString("title"), it.optString("reason"))
            }
        }
    }

    private fun read(raw: String?): JSONArray = try { JSONArray(raw ?: "[]") } catch (e: Exception) { JSONArray() }
}
