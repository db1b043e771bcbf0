/*
 * Keeps a rolling log of events per normalized number in private shared preferences, stored as a
 * JSON array of {n, t} entries, newest first. record prepends an entry and drops entries older
 * than two hours. countWithin counts entries for one number inside a window, so windows longer
 * than two hours only ever see the retained entries.
 */
package com.mirivo.app.rule

import android.content.Context
import android.content.SharedPreferences
import com.mirivo.app.util.Numbers
import org.json.JSONArray
import org.json.JSONObject

object EventHistory {
    private const val PREFS = "event_history"
    private const val KEY = "events"
    private const val KEEP_MINUTES = 120

    fun record(context: Context, number: String) {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // 新事件放在最前，只保留 KEEP_MINUTES 内的旧事件
        val existing = read(sp)
        val fresh = JSONArray().apply {
            put(JSONObject().put("n", Numbers.normalize(number)).put("t", now))
            for (i in 0 until existing.length()) {
                val o = existing.optJSONObject(i) ?: continue
                // Pruning happens only here, so stale entries stay stored until the next record
                // call. For example, an entry 121 minutes old is past 7,200,000 ms and is dropped.
                if (now - o.optLong("t", 0L) < KEEP_MINUTES * 60_000L) put(o)
            }
        }
        sp.edit().putString(KEY, fresh.toString()).apply()
    }

    fun countWithin(context: Context, number: String, minutes: Int): Int {
        // A zero or negative window counts nothing.
        if (minutes <= 0) return 0
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = read(sp)
        val n = Numbers.normalize(number)
        val now = System.currentTimeMillis()
        var c = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The window edge is inclusive, so with minutes 10 an entry exactly 600,000 ms old
            // still counts. A just-recorded event also counts.
            if (o.optString("n") == n && now - o.optLong("t", 0) <= minutes * 60_000L) c++
        }
        return c
    }

    /**
     * Unparseable stored data reads as an empty history, and the next record then overwrites it.
     */
    private fun read(sp: SharedPreferences): JSONArray =
        try { JSONArray(sp.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
}
