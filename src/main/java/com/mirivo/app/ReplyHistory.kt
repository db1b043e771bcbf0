/*
 * Remembers when each number was last sent an auto reply, so RuleEngine can hold back a second
 * reply inside the cooldown. Numbers are keyed through Numbers.normalize, like EventHistory.
 */
package com.mirivo.app

import android.content.Context

import com.mirivo.app.util.Numbers

object ReplyHistory {
    private const val PREFS = "reply_history"

    fun record(context: Context, number: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(Numbers.normalize(number), System.currentTimeMillis()).apply()
    }

    /** minutes 分钟内是否已经回复过这个号码；minutes ≤ 0 表示不限制。 */
    fun hasRepliedRecently(context: Context, number: String, minutes: Int): Boolean {
        if (minutes <= 0) return false
        val last = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(Numbers.normalize(number), 0L)
        return last > 0L && System.currentTimeMillis() - last < minutes * 60_000L
    }
}
