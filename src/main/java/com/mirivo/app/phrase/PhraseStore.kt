/*
 * Keeps phrase sets in SharedPreferences as one JSON array string, next to an int recording which
 * preset revision was written. Every read goes through all(), which returns the stored sets when
 * that revision matches. Otherwise it rewrites storage with the built-in defaults plus any user
 * sets whose id starts with "ph_". Lookups, upsert and remove all call all() first, so the first
 * call after a revision change runs that migration, and every write replaces the whole array.
 */
package com.mirivo.app.phrase

import android.content.Context

import com.mirivo.app.license.License

import org.json.JSONArray

/**
 * Phrases are managed by the app itself. Backed by SharedPreferences as a JSON array.
 */
object PhraseStore {

    private const val PREFS = "phrase_store"
    private const val KEY = "sets"
    private const val VERSION_KEY = "phrases_version"
    // 当前预设版本。与已存版本不符时：写入 defaults()，并保留用户自建短语（ph_ 前缀）。
    private const val CURRENT_VERSION = 4

    /** Last-resort fallback when a phrase id is missing/empty or locked. */
    const val FALLBACK_LINE = "在忙，稍后回复你～"

    /**
     * A fresh list is built on each call; linesOf also uses these ids as the second fallback when
     * stored lines are empty.
     */
    fun defaults(): List<PhraseSet> = listOf(
        PhraseSet("stranger_missed", "陌生号码", listOf(
            "你好，刚没接到，方便的话短信说下来意～",
            "没接到你的电话，请问是哪位？",
            "你好，刚才没接到电话，可以短信留言～",
        )),
        PhraseSet("contact_missed", "熟人 · 没接到", listOf(
            "不好意思，刚没接到电话，看到就回你～",
            "刚才没在手机边上，稍后给你回过去",
            "没接到你电话，一会儿联系你～",
        )),
        PhraseSet("contact_rejected", "熟人 · 在忙", listOf(
            "在忙，一会儿给你回过去～",
            "现在不方便接，稍后联系你",
            "手头有事，忙完回你～",
        )),
        PhraseSet("night", "深夜", listOf(
            "已经睡下了，明早看到就回你～",
            "睡了，明天联系你",
            "这么晚就不回电话了，明天找你～",
        )),
        PhraseSet("sms_reply", "短信回复", listOf(
            "在忙，稍后回复你～",
            "收到，忙完回你",
            "现在不方便，晚点回你消息～",
        )),
        // 漫画包（pro_ 前缀的预设）
        PhraseSet("pro_general", "漫画包 · 在忙", listOf(
            "在忙，看到就回你～有事发短信，我一条条看 🙌",
            "现在接不了电话，方便的话发条短信说下事，我回你～",
            "不太方便接，短信说事就好，我看到就回你 (´･ω･`)",
            "手头正忙，先发短信吧，回头认真回你～谢谢理解",
            "这会儿真接不了，短信里说事一样方便，我会看的 🙏",
            "手机在手边但不方便接，发短信说事吧，我尽量快回～",
        )),
        PhraseSet("pro_meeting", "漫画包 · 开会上课", listOf(
            "在开会不方便接电话，有事发短信，散会我就回你～",
            "正在上课，手机静音，发短信说事吧，下课我回你 (´･ω･`)",
            "工作场合不方便通话，短信说事就好，我尽快回你 🙏",
            "这会儿在忙工作，接电话不太方便，发短信我一定看～",
            "会议中接不了电话，短信留言就好，我看到就回你～",
            "在教室/会议室不太方便讲电话，发短信说事更稳妥～",
        )),
        PhraseSet("pro_driving", "漫画包 · 开车路上", listOf(
            "正在开车不方便接，有事发短信，到了我就回你 🚗",
            "在路上骑车，接电话不安全，短信说事吧，我回你～",
            "专注开车中，先不接啦，短信说事，我停好车回你～",
            "正在路上，不方便接电话，短信说事一样清楚，谢谢～",
            "骑车中接电话太危险，短信留言吧，我看到就回你 🙏",
            "这会儿在路上，稍后回你，先发短信说事也行的～",
        )),
        PhraseSet("pro_sleep", "漫画包 · 休息带娃", listOf(
            "刚睡着被吵醒，实在接不了，短信说事吧，醒了回你～",
            "在哄孩子睡觉，不方便接电话，短信说事我回你 (´･ω･`)",
            "在休息，接电话不太方便，发短信说事吧，我尽快回～",
            "正补觉中，接不了电话，短信留言我看到就回你 💤",
            "在带娃走不开，不方便接，发短信说事吧，我回你～",
            "刚睡下，电话接不了，有事发短信，我醒了认真回你～",
        )),
        PhraseSet("pro_delivery", "漫画包 · 外卖快递", listOf(
            "电话不方便接，外卖放门口就好，或发短信说一声～感谢 🙏",
            "这会儿接不了电话，快递放前台吧，短信告诉我一声～",
            "不方便接电话，放门口拍照发短信就行，辛苦你啦 🙌",
            "现在接不了电话，有事请短信说，我看到会回复你～",
            "接电话不太方便，稍后放门口就好，发短信告我一声～",
            "正忙接不了电话，短信说事更方便，我会尽快回你 (๑•̀ㅂ•́)و",
        )),
    )

    fun isPro(id: String): Boolean = License.isProPhraseId(id)

    fun all(context: Context): List<PhraseSet> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null)
        val version = prefs.getInt(VERSION_KEY, 0)

        // On first launch the key is absent and the version reads 0, so control falls through and
        // the defaults get written.
        if (raw != null && version == CURRENT_VERSION) {
            // 当前预设版本：直接用已存的。空则回退默认。
            val list = parse(raw)
            // Corrupt JSON also lands here as an empty list, and the defaults are returned without
            // being written back.
            return if (list.isEmpty()) defaults() else list
        }

        // 版本不符：丢弃非 ph_ 前缀或无内容的已存短语，写入 defaults() 并保留用户自建短语。
        val existing = raw?.let { parse(it) } ?: emptyList()
        // Example: stored version 3 with an edited "night", "ph_a" (2 lines) and an empty "ph_b"
        // becomes the 10 default sets plus "ph_a". Edits to presets are discarded.
        val kept = defaults() + existing.filter { it.id.startsWith("ph_") && it.lines.isNotEmpty() }
        write(context, kept)
        // The version is stored only after the array write, and both use apply, which commits to
        // disk asynchronously.
        prefs.edit().putInt(VERSION_KEY, CURRENT_VERSION).apply()
        return kept
    }

    /** allowPro 为 false 时过滤掉 PRO 预设。 */
    fun allUsable(context: Context, allowPro: Boolean): List<PhraseSet> =
        all(context).filterNot { !allowPro && isPro(it.id) }

    /**
     * Malformed JSON yields an empty list. Non-object elements, and entries for which fromJson
     * returns null, are skipped.
     */
    private fun parse(raw: String): List<PhraseSet> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { PhraseSet.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    } catch (e: Exception) {
        emptyList()
    }

    fun save(context: Context, sets: List<PhraseSet>) = write(context, sets)

    /**
     * Only the array key is replaced; the version key is left unchanged.
     */
    private fun write(context: Context, sets: List<PhraseSet>) {
        val arr = JSONArray()
        sets.forEach { arr.put(it.toJson()) }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Each lookup re-reads storage, which may migrate it. If ids repeat, the first match wins.
     */
    fun byId(context: Context, id: String): PhraseSet? = all(context).firstOrNull { it.id == id }

    // 锁定的 PRO 预设只给兜底句；否则用已存内容，空则回退到同 id 的默认预设，再回退兜底句。
    fun linesOf(context: Context, id: String, allowPro: Boolean = true): List<String> {
        // The lock is checked before storage is read, so a locked preset never exposes its stored
        // lines.
        if (!allowPro && isPro(id)) return listOf(FALLBACK_LINE)
        // Example: a stored "night" with no lines falls through to the default three "night"
        // lines. A "ph_" id that has no lines has no default, so it gets FALLBACK_LINE.
        return byId(context, id)?.lines?.takeIf { it.isNotEmpty() }
            ?: defaults().firstOrNull { it.id == id }?.lines
            ?: listOf(FALLBACK_LINE)
    }

    fun nameOf(context: Context, id: String): String = byId(context, id)?.name ?: "未知话术"

    /** Insert or replace by id (same id regardless of list position). */
    fun upsert(context: Context, set: PhraseSet) {
        val list = all(context).toMutableList()
        val i = list.indexOfFirst { it.id == set.id }
        // A replacement keeps its position, and new ids are appended at the end.
        if (i >= 0) list[i] = set else list.add(set)
        save(context, list)
    }

    /**
     * Removing every set leaves an empty array, which all() then reports as the defaults.
     */
    fun remove(context: Context, id: String) = save(context, all(context).filterNot { it.id == id })

    /**
     * The "ph_" prefix is what marks a set as user-made, so migration keeps it.
     */
    fun newId(): String = "ph_${System.currentTimeMillis().toString(36)}"
}
