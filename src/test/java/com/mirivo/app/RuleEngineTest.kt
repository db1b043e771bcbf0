/*
 * Runs RuleEngine.evaluate against rules saved through RuleStore and checks the gates, the
 * first-match order, the reply cooldown, each condition type and how CallTracker turns phone
 * states into events. Before each case, setUp grants the critical permissions, clears the last
 * sent SMS and installs a contacts provider that knows only the friend number. The helpers replace
 * the whole stored rule list before evaluating, so each case sees only the rules it saves. Events
 * use the stranger number and SMS_RECEIVED unless a case overrides them.
 */
package com.mirivo.app

import android.Manifest
import android.telephony.TelephonyManager
import com.mirivo.app.call.CallTracker
import com.mirivo.app.rule.ActionType
import com.mirivo.app.rule.CondType
import com.mirivo.app.rule.Condition
import com.mirivo.app.rule.EventHistory
import com.mirivo.app.rule.Rule
import com.mirivo.app.rule.RuleEngine
import com.mirivo.app.rule.RuleStore
import com.mirivo.app.rule.TriggerType
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleEngineTest {
    /**
     * The only number the fake contacts provider reports as a contact; stranger is never one.
     */
    private val friend = "13900001111"
    private val stranger = "13700002222"

    @Before
    fun setUp() {
        grant()
        clearSms()
        KnownContacts.install(friend)
    }

    /**
     * Every test rule replies by SMS with the "night" phrase set and fires on SMS_RECEIVED unless
     * told otherwise; its name is the prefix plus the id, so rule("b") is what the assertions
     * compare as "规则b".
     */
    private fun rule(id: String, vararg conds: Condition, trigger: TriggerType = TriggerType.SMS_RECEIVED,
                     action: ActionType = ActionType.REPLY_SMS) =
        Rule(id, "规则$id", true, false, listOf(trigger), conds.toList(), action, "night")

    /**
     * Overwrites whatever RuleStore held with exactly these rules, in this order.
     */
    private fun only(vararg rules: Rule) = RuleStore.save(app, rules.toList())

    private fun eval(number: String = stranger, body: String? = null, trigger: TriggerType = TriggerType.SMS_RECEIVED) =
        RuleEngine.evaluate(app, RuleEngine.Event(trigger, number, 0, body))

    /**
     * True only when evaluate reports a matched rule for the single rule "x" carrying these
     * conditions.
     */
    private fun matches(vararg conds: Condition, number: String = stranger, body: String? = null): Boolean {
        only(rule("x", *conds))
        return eval(number, body).matchedRule != null
    }

    @Test
    fun gatesComeBeforeAnyRule() {
        // Two rules with different triggers are saved so that a gate refusal can be told apart
        // from rules that simply fail to match.
        only(rule("sms"), rule("call", trigger = TriggerType.CALL_MISSED))
        // With the master switch off, the reason comes back before any rule is looked at.
        Settings(app).setMasterEnabled(false)
        assertEquals("自动回复总开关已关闭", eval().reason)
        Settings(app).setMasterEnabled(true)
        assertEquals("拿不到号码（可能被隐藏）", eval(number = "").reason)
        // 10086 is refused as a service number on SMS; only the start of the reason is fixed.
        assertTrue(eval(number = "10086").reason.startsWith("服务号短信不回复"))
        // the service-number gate is for SMS only: a call from one still reaches the rules
        assertEquals("规则call", eval(number = "10086", trigger = TriggerType.CALL_MISSED).matchedRule?.name)
        // Once contacts permission is denied the engine declines to reply rather than guess who is
        // a contact.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals("没有通讯录权限，为安全起见不回复", eval().reason)
    }

    @Test
    fun firstMatchingRuleWinsAndDoNothingEndsTheSearch() {
        // Rule a needs a contact and the stranger isn't one, so b wins; c also matches but is
        // never reached.
        only(rule("a", Condition(CondType.IN_CONTACTS)), rule("b"), rule("c"))
        assertEquals("规则b", eval().matchedRule?.name)
        // A reply rule yields text taken from its phrase set.
        assertTrue(eval().text!!.isNotBlank())
        // A DO_NOTHING rule that matches first stops the search, so b is not used and no text is
        // produced.
        only(rule("quiet", action = ActionType.DO_NOTHING), rule("b"))
        val out = eval()
        assertEquals(ActionType.DO_NOTHING, out.action)
        assertNull(out.text)
        // A rule whose trigger differs from the event never matches, giving the no-match reason.
        only(rule("a", trigger = TriggerType.CALL_ENDED))
        assertEquals("没有规则匹配这次事件", eval().reason)
    }

    @Test
    fun cooldownHoldsBackASecondReply() {
        only(rule("b"))
        // The reply is recorded in "+86 " form with a space, yet the bare number is still held
        // back, so history and event numbers are compared as the same caller.
        ReplyHistory.record(app, "+86 $stranger")
        val out = eval()
        assertNull(out.text)
        assertTrue(out.reason.contains("分钟内已经回复过这个号码"))
        // The cooldown is per number: a different caller still gets text.
        assertTrue(eval(number = "13700003333").text != null)
    }

    @Test
    fun contactConditions() {
        // Each contact condition is checked with one number on each side of it.
        assertTrue(matches(Condition(CondType.IN_CONTACTS), number = friend))
        assertTrue(!matches(Condition(CondType.IN_CONTACTS)))
        assertTrue(matches(Condition(CondType.NOT_IN_CONTACTS)))
        assertTrue(!matches(Condition(CondType.NOT_IN_CONTACTS), number = friend))
    }

    @Test
    fun timeRangeWrapsPastMidnightAndWeekdaysUseMondayOne() {
        val now = Calendar.getInstance()
        // Minutes since midnight, e.g. 14:05 gives 845.
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // start > end wraps: [cur, cur-1) holds every minute but the one before now
        assertTrue(matches(Condition(CondType.TIME_RANGE, startMinute = cur, endMinute = (cur + 1439) % 1440)))
        // With start 846 and end 845 (for cur 845), the wrapped range covers every minute except
        // cur, so it must not match.
        assertTrue(!matches(Condition(CondType.TIME_RANGE, startMinute = (cur + 1) % 1440, endMinute = cur)))
        val dow = now.get(Calendar.DAY_OF_WEEK)
        // Converts Calendar's Sunday=1 numbering to Monday=1 … Sunday=7: Monday (2) becomes 1,
        // Sunday (1) becomes 7.
        val iso = if (dow == Calendar.SUNDAY) 7 else dow - 1
        assertTrue(matches(Condition(CondType.WEEKDAYS, days = listOf(iso))))
        // All six other days leave today out, so the condition fails.
        assertTrue(!matches(Condition(CondType.WEEKDAYS, days = (1..7).filter { it != iso })))
    }

    @Test
    fun keywordMatchesIgnoringCaseAndExcludeInverts() {
        // The empty word is included so the test shows a blank keyword matches nothing: "hello"
        // must still fail.
        val words = listOf("", "Stop")
        assertTrue(matches(Condition(CondType.KEYWORD, words = words), body = "please STOP now"))
        assertTrue(!matches(Condition(CondType.KEYWORD, words = words), body = "hello"))
        // exclude inverts the test: a body containing a keyword, in any case, fails.
        assertTrue(!matches(Condition(CondType.KEYWORD, words = words, exclude = true), body = "stop"))
        // A null body contains no keyword, so the excluding condition matches.
        assertTrue(matches(Condition(CondType.KEYWORD, words = words, exclude = true), body = null))
    }

    @Test
    fun repeatWithinCountsTheCallersRecentEvents() {
        // Requires at least 2 recorded events from the caller within 10 minutes.
        val cond = Condition(CondType.REPEAT_WITHIN, minutes = 10, times = 2)
        EventHistory.record(app, stranger)
        assertTrue(!matches(cond))
        // A second event in +86 form counts toward the same caller, reaching the two needed.
        EventHistory.record(app, "+86$stranger")
        assertTrue(matches(cond))
        // Another number has no history, so it stays below the threshold.
        assertTrue(!matches(cond, number = "13700003333"))
    }

    @Test
    fun callTrackerIgnoresOutgoingCallsAndRepeatedIdle() {
        // The only rule fires on CALL_REJECTED, so a sent SMS shows that the tracker reported the
        // call that way.
        only(rule("any", trigger = TriggerType.CALL_REJECTED))
        // Off-hook then idle without ringing is an outgoing call and must log nothing.
        CallTracker.onState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, null)
        CallTracker.onState(app, TelephonyManager.EXTRA_STATE_IDLE, null)
        assertTrue(ReplyLog.all(app).isEmpty())
        // Ringing then idle yields one event; the second idle adds no log entry and no second
        // reply.
        CallTracker.onState(app, TelephonyManager.EXTRA_STATE_RINGING, stranger)
        CallTracker.onState(app, TelephonyManager.EXTRA_STATE_IDLE, null)
        CallTracker.onState(app, TelephonyManager.EXTRA_STATE_IDLE, null)
        assertEquals(1, ReplyLog.all(app).size)
        assertEquals(stranger, lastSms()!!.destinationAddress)
    }
}
