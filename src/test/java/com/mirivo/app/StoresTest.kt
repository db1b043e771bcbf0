/*
 * Checks the stores that persist to SharedPreferences: PhraseStore and RuleStore migrations from
 * older saved versions, phrase fallbacks for sets that are missing, empty or locked, the bounds on
 * rule moves, the JSON round trip and how unknown values are tolerated, and how LicenseStore
 * reports reasons, grace days and the free quota. Each case writes raw preference keys to set up
 * its starting state, then reads it back through the store API.
 */
package com.mirivo.app

import com.mirivo.app.license.License
import com.mirivo.app.license.LicenseState
import com.mirivo.app.license.LicenseStore
import com.mirivo.app.phrase.PhraseSet
import com.mirivo.app.phrase.PhraseStore
import com.mirivo.app.rule.ActionType
import com.mirivo.app.rule.CondType
import com.mirivo.app.rule.Condition
import com.mirivo.app.rule.Rule
import com.mirivo.app.rule.RuleStore
import com.mirivo.app.rule.TriggerType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    @Test
    fun phraseStoreMigratesKeepingUserSetsAndFallsBack() {
        val old = JSONArray()
            .put(PhraseSet("night", "改过的深夜", listOf("x")).toJson())
            .put(PhraseSet("ph_a", "我的", listOf("a1", "a2")).toJson())
            .put(PhraseSet("ph_b", "空的", emptyList()).toJson())
        prefs("phrase_store").edit().putString("sets", old.toString()).putInt("phrases_version", 3).commit()
        // After migration from version 3, the edited default "night" is back to its default form,
        // the empty user set ph_b is gone and the user set ph_a is kept after the defaults.
        assertEquals(PhraseStore.defaults() + PhraseSet("ph_a", "我的", listOf("a1", "a2")), PhraseStore.all(app))

        PhraseStore.upsert(app, PhraseSet("night", "深夜", emptyList()))
        // A set saved with no lines falls back to the lines of the default set with the same id.
        assertEquals(PhraseStore.defaults().first { it.id == "night" }.lines, PhraseStore.linesOf(app, "night"))
        assertEquals(listOf(PhraseStore.FALLBACK_LINE), PhraseStore.linesOf(app, "ph_missing"))
        // A pro set read with allowPro false gives the single fallback line, not its own lines.
        assertEquals(listOf(PhraseStore.FALLBACK_LINE), PhraseStore.linesOf(app, "pro_general", allowPro = false))
        assertEquals(6, PhraseStore.linesOf(app, "pro_general").size)
    }

    @Test
    fun ruleStoreMigratesKeepingUserRulesAndBoundsMoves() {
        val user = Rule("r_x", "我的", true, false, listOf(TriggerType.CALL_MISSED), emptyList(), ActionType.REPLY_SMS, "night")
        val edited = RuleStore.builtins().first().copy(name = "改过")
        prefs("rule_store").edit().putString("rules", JSONArray().put(edited.toJson()).put(user.toJson()).toString())
            .putInt("rules_version", 2).commit()
        // Migrating from version 2 restores the edited builtin to its builtin form and keeps the
        // user rule after the builtins.
        assertEquals(RuleStore.builtins() + user, RuleStore.all(app))

        val before = RuleStore.all(app)
        // An index of -1, a target equal to the list size and a move onto the same index all leave
        // the order unchanged.
        RuleStore.move(app, -1, 0); RuleStore.move(app, 0, before.size); RuleStore.move(app, 1, 1)
        assertEquals(before, RuleStore.all(app))
        RuleStore.move(app, 0, 2)
        // Moving index 0 to 2 shifts the next two rules up: [1, 2, 0].
        assertEquals(listOf(before[1], before[2], before[0]), RuleStore.all(app).take(3))
    }

    @Test
    fun rulesAndConditionsSurviveJson() {
        val conds = listOf(
            Condition(CondType.IN_CONTACTS), Condition(CondType.NOT_SERVICE_NUMBER),
            Condition(CondType.TIME_RANGE, startMinute = 1320, endMinute = 420),
            Condition(CondType.WEEKDAYS, days = listOf(6, 7)),
            Condition(CondType.KEYWORD, words = listOf("忙"), exclude = true),
            Condition(CondType.REPEAT_WITHIN, minutes = 10, times = 3),
        )
        // Uses every trigger and one condition of each kind, so the round trip covers all of the
        // fields.
        val rule = Rule("r_1", "全部", false, false, TriggerType.entries, conds, ActionType.DO_NOTHING, "")
        assertEquals(rule, Rule.fromJson(JSONObject(rule.toJson().toString())))

        val odd = JSONObject().put("id", "r_2").put("triggers", JSONArray().put("NOPE").put("SMS_RECEIVED"))
            .put("conditions", JSONArray().put(JSONObject().put("type", "NOPE")).put("x")).put("action", "NOPE")
        val parsed = Rule.fromJson(odd)!!
        // Unknown trigger names are skipped and the known ones are kept.
        assertEquals(listOf(TriggerType.SMS_RECEIVED), parsed.triggers)
        // A condition with an unknown type and an entry that is not an object are both dropped.
        assertEquals(emptyList<Condition>(), parsed.conditions)
        // An unknown action becomes REPLY_SMS, and a rule without an id does not parse at all.
        assertEquals(ActionType.REPLY_SMS, parsed.action)
        assertNull(Rule.fromJson(JSONObject().put("name", "无 id")))
    }

    @Test
    fun licenceReasonsInStateOrderAndCodesThatFailStayFree() {
        val now = System.currentTimeMillis()
        val store = LicenseStore(app)
        prefs("license").edit().putString("code", "P0000-00000-00000").putLong("last_check", now - 8 * day)
            .putLong("srv_expires", now - 1).putBoolean("srv_revoked", true).commit()
        // The stored code fails License.verify, so the state stays FREE whatever the server fields
        // say.
        assertEquals(LicenseState.FREE, store.state)
        // The reasons are checked in order: revoked wins over expired, and expired wins over an
        // overdue check.
        assertEquals("这个激活码已经被停用了。如果是误封，请联系售后。", store.serverReasonText())
        prefs("license").edit().putBoolean("srv_revoked", false).commit()
        assertEquals("这个激活码已经到期了。", store.serverReasonText())
        prefs("license").edit().putLong("srv_expires", now + day).commit()
        assertEquals(true, store.serverReasonText().startsWith("已经 7 天没能联网校验"))
        // Going 6.9 days without a check leaves one grace day and no reason text.
        prefs("license").edit().putLong("last_check", now - (6 * day + day * 9 / 10)).commit()
        assertEquals(1, store.graceDaysLeft)
        assertEquals("", store.serverReasonText())
        // monthDaysLeft is 0 for this code, which stays FREE.
        assertEquals(0, store.monthDaysLeft)
    }

    @Test
    fun freeQuotaStartsAgainEachMonth() {
        val store = LicenseStore(app)
        // The test expects the free quota to be used up after twelve calls.
        repeat(12) { store.consumeFreeQuota() }
        assertEquals(0, store.freeLeft())
        // A quota_month that is not the current month makes freeLeft report the full monthly quota
        // again.
        prefs("license").edit().putInt("quota_month", 190001).commit()
        assertEquals(LicenseStore.FREE_QUOTA_PER_MONTH, store.freeLeft())
    }

    @Test
    fun licenceCodesNormalizeAndBadOnesFail() {
        // "p1-l0o ab" becomes "P1100AB": it is upper-cased, the dash and space are dropped, and l
        // and o turn into 1 and 0.
        assertEquals("P1100AB", License.normalize("p1-l0o ab"))
        assertEquals("", License.normalize("PU000"))
        // A code with a missing group, a trailing U, no leading P, or an all-zero P code is
        // rejected by verify.
        assertNull(License.verify("P0000-00000"))
        assertNull(License.verify("P0000-00000-0000U"))
        assertNull(License.verify("00000-00000-00000"))
        assertNull(License.verify("P0000-00000-00000"))
    }
}
