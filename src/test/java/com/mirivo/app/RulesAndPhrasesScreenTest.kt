/*
 * Drives the rules and phrases tabs of a launched MainActivity through Compose and checks what
 * each action leaves in RuleStore and PhraseStore. Nodes are found by their visible text and
 * scrolled into view before they are clicked, because cards further down the list may sit off
 * screen. Most assertions read the stores directly after a UI action instead of re-reading the
 * screen. The cases start from the builtin rules and the default phrase sets, and they change them
 * by toggling, moving, editing, cancelling, deleting, adding and resetting.
 */
package com.mirivo.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.mirivo.app.phrase.PhraseStore
import com.mirivo.app.rule.CondType
import com.mirivo.app.rule.Condition
import com.mirivo.app.rule.RuleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesAndPhrasesScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Requiring a click action picks the button or chip among nodes that carry the same text as
     * plain labels.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Labels such as the edit button repeat on every card, so this targets the topmost one, which
     * belongs to the first rule.
     */
    private fun first(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text).onFirst().performScrollTo()
    /**
     * Rule ids in stored order, which is the order the list shows.
     */
    private fun ids() = RuleStore.all(app).map { it.id }

    private fun openTab(name: String) = compose.onNodeWithText(name).performClick()

    @Test
    fun ruleListShowsBuiltinsAndTogglesAndMovesThem() {
        launchApp().use {
            openTab("规则")
            // Every builtin rule's name appears on the list.
            RuleStore.builtins().forEach { compose.onNodeWithText(it.name).assertExists() }
            // These are the first builtin's summary lines for its triggers, its contacts and
            // 23:00–07:00 conditions, and its reply phrase set.
            first("触发：来电没接到 / 来电被你按掉").assertExists()
            compose.onNodeWithText("条件：号码在通讯录里；时间在 23:00 – 07:00 之间").assertExists()
            compose.onNodeWithText("动作：回复：「深夜」").assertExists()

            // The first switch belongs to the first rule; turning it off is saved at once and the
            // card then shows the disabled label.
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            assertFalse(RuleStore.all(app).first().enabled)
            first("已停用").assertExists()

            // Moving the first rule down swaps it with the second, so b_night drops to second
            // place.
            first("下移").performClick()
            assertEquals(listOf("b_contact_rejected", "b_night"), ids().take(2))
            // The next assertion confirms that this second "move up" node belongs to b_night's
            // card and that the click puts it back on top.
            compose.onAllNodesWithText("上移")[1].performScrollTo().performClick()
            assertEquals("b_night", ids().first())
        }
    }

    @Test
    fun editorSavesCancelsAndDeletes() {
        launchApp().use {
            openTab("规则")
            first("编辑").performClick()
            // The first text field in the editor is the rule name.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("夜里")
            click("收到短信")
            first("移除").performClick()  // drops 号码在通讯录里
            // Only the start time changes, so the range is saved as 1350 to 420 minutes.
            compose.onNodeWithText("从").performScrollTo().performTextReplacement("22:30")
            // After the Saturday chip is clicked, the saved days are 1 through 6, as the expected
            // list below shows.
            click("在指定星期"); click("六")
            click("内容包含关键词")
            // The full-width comma splits the input into two words.
            compose.onNodeWithText("关键字（空格或逗号分隔）").performScrollTo().performTextReplacement("忙，会议")
            // The expected conditions below show that this first switch turns on exclude for the
            // keyword condition.
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            click("短时间内重复来电")
            // The minutes become 15 while the count keeps its default of 2.
            compose.onNodeWithText("分钟").performScrollTo().performTextReplacement("15")
            // Choosing the phrase set by its displayed name stores its key, contact_rejected.
            click("熟人 · 在忙")
            click("保存")

            val r = RuleStore.all(app).first()
            assertEquals("夜里", r.name)
            assertTrue(com.mirivo.app.rule.TriggerType.SMS_RECEIVED in r.triggers)
            // The contacts condition is gone, and the remaining conditions are kept in the order
            // they were added.
            assertEquals(listOf(
                Condition(CondType.TIME_RANGE, startMinute = 22 * 60 + 30, endMinute = 7 * 60),
                Condition(CondType.WEEKDAYS, days = listOf(1, 2, 3, 4, 5, 6)),
                Condition(CondType.KEYWORD, words = listOf("忙", "会议"), exclude = true),
                Condition(CondType.REPEAT_WITHIN, minutes = 15, times = 2),
            ), r.conditions)
            assertEquals("contact_rejected", r.phraseKey)

            // Cancel discards the typed name, so the stored rule keeps "夜里".
            first("编辑").performClick()
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("不要")
            click("取消")
            assertEquals("夜里", RuleStore.all(app).first().name)

            // Deleting from the editor removes b_night from the stored list.
            first("编辑").performClick()
            click("删除规则")
            assertEquals(5, ids().size)
            assertFalse("b_night" in ids())
        }
    }

    @Test
    fun newRuleOpensEditorAndResetRestoresDefaults() {
        launchApp().use {
            openTab("规则")
            // A new rule opens the editor, and saving appends it at the end under a default name,
            // not marked builtin.
            click("＋ 新建规则")
            compose.onNodeWithText("规则名称").assertExists()
            click("保存")
            assertEquals("新规则", RuleStore.all(app).last().name)
            assertFalse(RuleStore.all(app).last().builtin)
            // Reset replaces the list with exactly the builtin ids in builtin order and drops the
            // user rule.
            click("恢复默认")
            compose.waitForToast("已恢复默认规则")
            assertEquals(RuleStore.builtins().map { it.id }, ids())
        }
    }

    @Test
    fun phraseSetsAreEditedAddedDeletedAndProSetsLocked() {
        launchApp().use {
            openTab("话术")
            first("话术名称（唯一标识用）").performTextReplacement("路人")
            // Blank lines and lines of only spaces are dropped when the set is saved.
            first("每行一句（随机挑一句回复）").performTextReplacement("你好\n\n  \n稍后回")
            first("保存").performClick()
            // The edited set keeps its id stranger_missed; only its name and lines change, and it
            // stays first.
            assertEquals(PhraseStore.byId(app, "stranger_missed")!!.copy(name = "路人", lines = listOf("你好", "稍后回")),
                PhraseStore.all(app).first())

            first("删除").performClick()
            assertNull(PhraseStore.byId(app, "stranger_missed"))

            // A new phrase set is appended last with one placeholder line.
            click("＋ 新建话术")
            assertEquals(listOf("在这里写第一句"), PhraseStore.all(app).last().lines)

            // The locked set is shown with a lock mark, and its activate button only points the
            // user to the activation-code card with a toast.
            compose.onNodeWithText("🔒 漫画包 · 在忙").assertExists()
            first("激活解锁").performClick()
            compose.waitForToast("在上面「漫画话术包」那张卡片里填激活码，就能解锁")
        }
    }
}
