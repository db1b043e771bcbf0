/*
 * The app's own switches in one private SharedPreferences file: whether onboarding is done, the
 * master auto-reply switch, the last boot time, the short-ring split for unanswered calls and the
 * reply cooldown. Every getter reads the file again, so values written elsewhere show at once.
 */
package com.mirivo.app

import android.content.Context

import com.mirivo.app.rule.RuleEngine

/** 应用设置（SharedPreferences）。 */
class Settings(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 首次启动的引导是否已经走完。 */
    var onboardingDone: Boolean
        get() = sp.getBoolean(KEY_ONBOARDING, false)
        set(v) = sp.edit().putBoolean(KEY_ONBOARDING, v).apply()

    /** 自动回复总开关，默认打开。 */
    val masterEnabled: Boolean get() = sp.getBoolean(KEY_MASTER, true)

    fun setMasterEnabled(v: Boolean) = sp.edit().putBoolean(KEY_MASTER, v).apply()

    /** 上次开机时刻（毫秒）；0 = 还没有记录。 */
    fun getLastBootMillis(): Long = sp.getLong(KEY_LAST_BOOT, 0L)

    fun setLastBootMillis(ms: Long) = sp.edit().putLong(KEY_LAST_BOOT, ms).apply()

    /** 没接的来电响铃不到这么多秒算「按掉」，否则算「没接到」。 */
    val callShortRingSeconds: Int
        get() = sp.getInt(KEY_SHORT_RING, (RuleEngine.DEFAULT_REJECT_THRESHOLD_MS / 1000).toInt())

    /** 同一个号码在这么多分钟内只回一次。 */
    val replyCooldownMinutes: Int get() = sp.getInt(KEY_COOLDOWN, DEFAULT_COOLDOWN_MINUTES)

    companion object {
        private const val PREFS = "settings"
        private const val KEY_ONBOARDING = "onboarding_done"
        private const val KEY_MASTER = "master_enabled"
        private const val KEY_LAST_BOOT = "last_boot"
        private const val KEY_SHORT_RING = "call_short_ring_seconds"
        private const val KEY_COOLDOWN = "reply_cooldown_minutes"
        private const val DEFAULT_COOLDOWN_MINUTES = 30
    }
}
