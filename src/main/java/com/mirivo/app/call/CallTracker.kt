/*
 * Tracks one call across separate phone-state broadcasts and, once it ends, asks the rule engine
 * whether to text back. RINGING stores the ring start, an answered flag and the number in the
 * call_state preferences. OFFHOOK marks the call as answered. IDLE reads and clears that state,
 * then calls handleCallEnded, which picks the trigger. execute then sends and logs.
 */
package com.mirivo.app.call

import android.content.Context
import android.telephony.TelephonyManager
import com.mirivo.app.ReplyHistory
import com.mirivo.app.ReplyLog
import com.mirivo.app.Settings
import com.mirivo.app.SmsSender
import com.mirivo.app.rule.EventHistory
import com.mirivo.app.rule.RuleEngine
import com.mirivo.app.rule.TriggerType

/**
 * 一通电话结束时，判断接没接、响了多久，并交给规则引擎决定是否回短信。
 *
 * 判定规则：
 *  _ 接了（响过，且中途进过通话）   → CALL_ENDED
 *  _ 没接：按响铃时长与阈值区分短响 / 长响（RuleEngine.triggerForCall），并记一笔对方事件
 *
 * 时长 = 开始响铃到回到空闲；短响阈值取自 Settings.callShortRingSeconds。
 */
object CallTracker {
    /**
     * The call state is kept in SharedPreferences rather than fields, so it carries over from one
     * onState call to the next.
     */
    private const val PREFS = "call_state"
    private const val KEY_RING_START = "ring_start"
    private const val KEY_ANSWERED = "answered"
    private const val KEY_NUMBER = "number"

    fun onState(context: Context, state: String?, number: String?) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                p.edit()
                    .putLong(KEY_RING_START, System.currentTimeMillis())
                    .putBoolean(KEY_ANSWERED, false)
                    .putString(KEY_NUMBER, number.orEmpty())
                    .apply()
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // The call counts as answered only if a ring was recorded, so an outgoing call,
                // which goes OFFHOOK without RINGING, never sets the flag.
                if (p.getLong(KEY_RING_START, 0L) > 0) p.edit().putBoolean(KEY_ANSWERED, true).apply()
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val ringStart = p.getLong(KEY_RING_START, 0L)
                // If no ring was recorded, as after an outgoing call or a repeated IDLE, there is
                // nothing to report.
                if (ringStart <= 0L) return
                val answered = p.getBoolean(KEY_ANSWERED, false)
                val storedNumber = p.getString(KEY_NUMBER, "").orEmpty()
                // The state is cleared before any handling, so a second IDLE cannot report the
                // same call twice.
                p.edit().clear().apply()
                // A blank number is dropped only after clearing, so its state does not leak into
                // the next call.
                if (storedNumber.isBlank()) return
                // The duration runs from ring start to idle, so for an answered call it includes
                // talk time; for example, a ring at 10 000 and idle at 25 000 gives 15 000 ms.
                handleCallEnded(context, storedNumber, System.currentTimeMillis() - ringStart, answered)
            }
        }
    }

    private fun handleCallEnded(context: Context, number: String, ringMillis: Long, answered: Boolean) {
        if (answered) {
            // 正常挂断：走 CALL_ENDED，只有要回发时才执行
            val out = RuleEngine.evaluate(context, RuleEngine.Event(TriggerType.CALL_ENDED, number, ringMillis))
            // An answered call whose rules give no text leaves no ReplyLog line, unlike a missed
            // call.
            if (out.text != null) execute(context, number, ringMillis, out)
        } else {
            // 没接到：靠响铃时长区分短响 / 长响；阈值在设置里可调
            val thresholdMillis = Settings(context).callShortRingSeconds * 1000L
            val type = RuleEngine.triggerForCall(answered = false, ringMillis = ringMillis, rejectThresholdMs = thresholdMillis)
            // 总记一笔对方事件
            EventHistory.record(context, number)
            val out = RuleEngine.evaluate(context, RuleEngine.Event(type, number, ringMillis))
            execute(context, number, ringMillis, out)
        }
    }

    /** 按决策执行：回发（成功则记入回复历史）/ 跳过；并写一行 ReplyLog（无论成功失败都有记录，方便排查）。 */
    private fun execute(context: Context, number: String, ringMillis: Long, out: RuleEngine.Outcome) {
        if (out.text == null) {
            // 不回发：写一行跳过日志后返回
            ReplyLog.add(context, number, ringMillis, out.title, out.reason)
            return
        }
        val ok = SmsSender.send(context, number, out.text)
        if (ok) {
            // Reply history is written only after a successful send.
            ReplyHistory.record(context, number)
            ReplyLog.add(context, number, ringMillis, out.title, out.reason)   // 回发成功：记到日志
        } else {
            // On failure the rule's title and reason are replaced by a fixed failure message.
            ReplyLog.add(context, number, ringMillis, "发送失败", "短信没发出去，请检查短信权限")
        }
    }
}
