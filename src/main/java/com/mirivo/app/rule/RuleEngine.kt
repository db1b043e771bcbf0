/*
 * Decides what to do with one call or SMS event: first it applies fixed gates, then it scans the
 * stored rules in order. The gates are the master switch, a blank number, SMS from a service
 * number, and an unreadable contact lookup. After them, the first enabled rule whose triggers
 * include the event and whose conditions all pass decides the result. A matched DO_NOTHING rule
 * ends the search at once. A matched reply rule must still clear the reply cooldown and the free
 * quota before a random phrase line is picked. Every exit yields an Outcome with a user-facing
 * reason.
 */
package com.mirivo.app.rule

import android.content.Context
import com.mirivo.app.ContactChecker
import com.mirivo.app.ReplyHistory
import com.mirivo.app.Settings
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseStore
import com.mirivo.app.util.Numbers
import java.util.Calendar

// ═══════════════════════════════════════════════════════════════════════════
// 引擎：评估一个事件，决定回复什么（或不回复，以及为什么）。
//
// 设计要点：
//  1) 按规则列表顺序找「第一条命中的」规则就停，排在前面的规则优先。
//  2) 把「"没有任何规则命中"」这件事本身也当成一种结果（REASON：没有规则命中）。
//  3) 全局开关/服务号保护/通讯录护栏是硬闸，不受规则影响。
// ═══════════════════════════════════════════════════════════════════════════
object RuleEngine {

    /** 一次评估的结果，给"事件日志"和界面展示用 */
    data class Outcome(
        val matchedRule: Rule?,          // 命中的规则（null=没有规则接管）
        val action: ActionType?,         // 最终动作（null=不回复）
        val text: String?,               // 要发出的回复文字（仅 REPLY_SMS）
        val title: String,               // 事件日志标题，如"已回复 · 回头电话"
        val reason: String,              // 人话解释，直接显示给用户
    )

    /**
     * 评估一个触发事件，决定后续动作。
     * 这个函数同步返回一个 Outcome。
     */
    @Suppress("ReturnCount") // 硬闸一条一条排下来，卫语句最清晰，靠 none() 收口
    fun evaluate(context: Context, event: Event): Outcome {
        val settings = Settings(context)

        // ── 硬闸 1：全局总开关 ──
        if (!settings.masterEnabled) return none("自动回复总开关已关闭")

        // ── 硬闸 2：读不到号码（可能被隐藏），不知道回给谁 ──
        if (event.number.isBlank()) return none("拿不到号码（可能被隐藏）")

        // ── 硬闸 3：服务号保护，服务号发来的短信不回 ──
        if (event.trigger == TriggerType.SMS_RECEIVED && Numbers.isServiceNumber(event.number)) {
            return none("服务号短信不回复（硬性保护，避免被计费或订阅业务）")
        }

        // ── 硬闸 4：通讯录护栏。isKnown==null=没权限（严闸不回复）──
        if (ContactChecker.isKnownContact(context, event.number) == null) {
            return none("没有通讯录权限，为安全起见不回复")
        }

        // ── 遍历规则，找到第一条"命中"的 ──
        val rules = RuleStore.all(context)
        /**
         * Read once, so every time and weekday check across all rules sees the same instant.
         */
        val now = Calendar.getInstance()
        /**
         * A plain return inside forEach exits evaluate itself, so the first matching rule decides
         * the outcome and later rules are never tried. return@forEach only moves on to the next
         * rule.
         */
        rules.forEach { rule ->
            if (!rule.enabled) return@forEach
            if (event.trigger !in rule.triggers) return@forEach
            if (!conditionsPass(context, rule, event, now)) return@forEach

            // 命中了这条规则。如果它是"什么都不做"，直接返回
            if (rule.action == ActionType.DO_NOTHING) {
                return Outcome(rule, ActionType.DO_NOTHING, null,
                    "未回复", "命中规则「${rule.name}」：按设置什么都不做")
            }

            // ── 冷却时间内已回复过同一号码就不回 ──
            val replyCooldownMinutes = settings.replyCooldownMinutes
            // When the cooldown blocks a reply, the Outcome still carries the matched rule, with a
            // null action. The search does not fall through to later rules.
            if (ReplyHistory.hasRepliedRecently(context, event.number, replyCooldownMinutes)) {
                return Outcome(rule, null, null, "未回复",
                    "命中「${rule.name}」，但 ${replyCooldownMinutes} 分钟内已经回复过这个号码")
            }

            // ── 免费额度检查（仅回复动作才检查） ──
            val license = LicenseStore(context)
            // The quota is checked only after a reply rule matched. An unlimited license skips the
            // check.
            if (!license.unlimited && license.freeLeft() <= 0) {
                return Outcome(rule, null, null, "未回复",
                    "规则命中了，但本月 10 条免费额度已经用完。到「话术」页激活后就不限量了")
            }

            // ── 选话术 ──
            val phraseLocked = PhraseStore.isPro(rule.phraseKey) && !license.canUseProPhrases
            // The third argument is false only when the key is a pro phrase and the license cannot
            // use pro phrases.
            val lines = PhraseStore.linesOf(context, rule.phraseKey, !phraseLocked)
            // random() throws NoSuchElementException if the list is empty.
            val text = lines.random()  // 随机一条
            return Outcome(rule, ActionType.REPLY_SMS, text,
                "已回复 · ${rule.name}", "命中规则「${rule.name}」")
        }

        return none("没有规则匹配这次事件")
    }

    private fun none(reason: String) = Outcome(null, null, null, "未回复", reason)

    /**
     * all() is true for an empty list, so a rule with no conditions matches every event of its
     * triggers. It stops at the first failing condition.
     */
    private fun conditionsPass(context: Context, rule: Rule, event: Event, now: Calendar): Boolean =
        rule.conditions.all { passes(context, it, event, now) }

    private fun passes(context: Context, cond: Condition, event: Event, now: Calendar): Boolean = when (cond.type) {
        CondType.IN_CONTACTS -> ContactChecker.isKnownContact(context, event.number) == true
        CondType.NOT_IN_CONTACTS -> ContactChecker.isKnownContact(context, event.number) == false
        CondType.NOT_SERVICE_NUMBER -> !Numbers.isServiceNumber(event.number)
        CondType.TIME_RANGE -> inTimeRange(now, cond.startMinute, cond.endMinute)
        CondType.WEEKDAYS -> isoWeekday(now) in cond.days
        CondType.KEYWORD -> {
            val body = event.body.orEmpty()
            // Matching ignores case and skips blank words, and a null body counts as empty.
            // Example: with words ["stop"] and body "STOP now", hit is true, so exclude=false
            // passes and exclude=true fails.
            val hit = cond.words.any { it.isNotBlank() && body.contains(it, ignoreCase = true) }
            // exclude=false 时"包含才回"，exclude=true 时"不包含才回"，一条规则两种用法
            if (cond.exclude) !hit else hit
        }
        // Passes once the count reaches times: with times=3, three events in the window pass.
        CondType.REPEAT_WITHIN ->
            EventHistory.countWithin(context, event.number, cond.minutes) >= cond.times
    }

    /** 按是否接通和响铃时长，把通话事件分成"接通后挂断 / 拒接 / 未接"三种触发 */
    fun triggerForCall(answered: Boolean, ringMillis: Long, rejectThresholdMs: Long = DEFAULT_REJECT_THRESHOLD_MS): TriggerType =
        if (answered) {
            // Ring time matters only for unanswered calls. With the default 15000 ms threshold,
            // 8000 ms of ringing counts as rejected, and 15000 ms or more counts as missed.
            TriggerType.CALL_ENDED
        } else if (ringMillis < rejectThresholdMs) {
            TriggerType.CALL_REJECTED
        } else {
            TriggerType.CALL_MISSED
        }

    /** 判断时间段是否跨午夜：比如 21:00–08:00，start=1260 > end=480 */
    private fun inTimeRange(now: Calendar, start: Int, end: Int): Boolean {
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Start is inclusive and end is exclusive. For 21:00–08:00 (1260, 480) the range wraps
        // past midnight: 23:00 (1380) and 07:59 (479) pass, but 08:00 (480) does not.
        return if (start <= end) cur in start until end else cur >= start || cur < end
    }

    /** 把 Calendar.DAY_OF_WEEK（周日=1…周六=7）转成 1=周一…7=周日 */
    private fun isoWeekday(now: Calendar): Int {
        val d = now.get(Calendar.DAY_OF_WEEK) // 周日=1 … 周六=7
        // Sunday (1) becomes 7, and every other day shifts down by one: Monday (2) becomes 1 and
        // Saturday (7) becomes 6.
        return if (d == Calendar.SUNDAY) 7 else d - 1
    }

    /** 一个来电 / 来信事件。`ringMillis`：响铃时长（用于区分"拒接"和"未接"） */
    data class Event(
        val trigger: TriggerType,
        val number: String,
        val ringMillis: Long = 0,
        val body: String? = null,
    )

    /**
     * The default split between rejected and missed unanswered calls in triggerForCall.
     */
    const val DEFAULT_REJECT_THRESHOLD_MS = 15_000L
}
