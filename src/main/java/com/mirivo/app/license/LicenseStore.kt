/*
 * Keeps licence state in a private SharedPreferences file: the activation code, the expiry,
 * revocation and device counts the server reported, timestamps for first run, last seen and last
 * online check, and a monthly free-reply counter. Only activate and runDailyCheckIfDue call
 * LicenseApi and write the server fields; every other member reads those values back. The state
 * getter checks revocation, then expiry from currentExpiresAt, then the offline grace window, and
 * picks either a paid state or FREE. The unlimited flag, derived from state, decides whether
 * consumeFreeQuota counts anything. The monthly quota is reset lazily, on construction and
 * whenever the quota is read or spent.
 */
package com.mirivo.app.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar
import java.util.UUID

/**
 * 授权状态仓库（SharedPreferences 持久化）。
 *
 *  1. 激活码：联网激活后按码型解锁不限量，定期联网校验，离线超过宽限期掉免费版。
 *  2. 免费版：每自然月最多回复 [FREE_QUOTA_PER_MONTH] 条。
 *
 * 只有免费版扣次数。
 * 时钟回拨防护：last_seen 只增不减。
 */
class LicenseStore(context: Context) {

    /**
     * Keeping the application context rather than the caller's context avoids holding an Activity
     * alive through this object.
     */
    private val app = context.applicationContext
    private val sp: SharedPreferences =
        app.getSharedPreferences("license", Context.MODE_PRIVATE)

    init {
        val now = now()
        // 0 means first_run was never stored, so it is written exactly once and later
        // constructions leave it unchanged.
        if (sp.getLong(KEY_FIRST_RUN, 0L) == 0L) {
            sp.edit().putLong(KEY_FIRST_RUN, now).apply()
        }
        // last_seen only moves forward: if the clock was set back, now is smaller and the stored
        // value stays, which the lastSeen getter relies on.
        if (now > sp.getLong(KEY_LAST_SEEN, 0L)) {
            sp.edit().putLong(KEY_LAST_SEEN, now).apply()
        }
        // 设备 id：首次启动生成一个稳定随机串，定激活名额用，不用真机 id。
        ensureDeviceId()
        // 月度回复次数：跨月自动归零。
        rolloverMonthIfNeeded()
    }

    /** 当前时刻（毫秒）。 */
    private fun now(): Long = System.currentTimeMillis()

    // ---------- 设备身份 + 服务器状态 ----------

    /** 首次生成并持久的设备 id，重装清数据才会变——够定名额用，不是防伪指纹。 */
    private fun ensureDeviceId(): String {
        var id = sp.getString(KEY_DEVICE_ID, "").orEmpty()
        if (id.isBlank()) {
            // A random UUID has 32 hex digits once the dashes are removed, so take(32) keeps all
            // of them.
            id = UUID.randomUUID().toString().replace("-", "").take(32)
            sp.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * Reading this may write an id to storage on first use, so it is not a pure read.
     */
    val deviceId: String
        get() = ensureDeviceId()

    /** 给服务端看的设备备注，如「Xiaomi 13」。取不到厂商就用型号，都没有就是 Android。 */
    val deviceName: String
        get() = try {
            val m = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
            val model = Build.MODEL.orEmpty()
            // For example, manufacturer "xiaomi" and model "13" give "Xiaomi 13", while an empty
            // manufacturer with an empty model gives "Android".
            if (m.isBlank()) model.ifBlank { "Android" } else "$m $model".trim()
        } catch (e: Exception) { "Android" }

    val code: String get() = sp.getString(KEY_CODE, "").orEmpty()
    /**
     * Re-parsed from the stored code on every access. A blank code gives null, and state then
     * falls through to the trial or free branch.
     */
    val info: LicenseInfo? get() = if (code.isBlank()) null else License.verify(code)

    /** 服务器给的过期时间（毫秒）；0 = 没有过期时间 / 还没拿到。 */
    val serverExpiresAt: Long get() = sp.getLong(KEY_SRV_EXPIRES, 0L)
    val serverRevoked: Boolean get() = sp.getBoolean(KEY_SRV_REVOKED, false)
    /**
     * The default of 3 applies until a successful activate or check stores the server's value.
     */
    val serverMaxDevices: Int get() = sp.getInt(KEY_SRV_MAX_DEV, DEFAULT_MAX_DEVICES)
    val serverDeviceCount: Int get() = sp.getInt(KEY_SRV_DEV_COUNT, 0)

    // ---------- 离线宽限 ----------

    /** 离线宽限还剩几天：从上次联网校验算起（没校验过则从激活 / 首次启动算起）。 */
    val graceDaysLeft: Int
        get() {
            val last = lastCheckAtOrFallback()
            // Integer division floors the days, so 6.9 days since the last check counts as 6
            // passed and leaves 1 day.
            val passed = ((now() - last) / DAY_MILLIS).toInt()
            return (GRACE_DAYS - passed).coerceAtLeast(0)
        }

    val graceExpired: Boolean get() = graceDaysLeft <= 0

    private fun lastCheckAtOrFallback(): Long {
        val t = lastCheckAt
        // Fallback order is the last successful check, then the activation time, then first run.
        // The now() default only applies if init never stored first_run, and it yields zero days
        // passed.
        return when {
            t > 0L -> t
            activatedAtMillis() > 0L -> activatedAtMillis()
            else -> sp.getLong(KEY_FIRST_RUN, now())
        }
    }

    /** 校验间隔上加的随机偏移（0～2 小时），首次生成后固定。 */
    private fun jitterMs(): Long {
        var jitter = sp.getLong(KEY_JITTER, -1L)
        if (jitter < 0L) {
            // Up to 7,200,000 ms. It is stored once, so each install keeps the same offset across
            // restarts and checks spread over a two-hour window.
            jitter = (Math.random() * 2 * 60 * 60 * 1000).toLong()
            sp.edit().putLong(KEY_JITTER, jitter).apply()
        }
        return jitter
    }

    // ---------- 联网校验 ----------

    /**
     * 是否该发一次校验：没有激活码 → 不发；从没校验过 → 立刻；
     * 否则距上次校验 ≥ CHECK_INTERVAL_MS + 随机偏移。
     */
    fun shouldCheckNow(): Boolean {
        if (code.isBlank()) return false
        val last = lastCheckAt
        if (last == 0L) return true
        // For example, with a 30-minute jitter and the last check at 08:00, the next check is due
        // from 08:30 the following day.
        return (now() - last) >= (CHECK_INTERVAL_MS + jitterMs())
    }

    /** 激活：本地校验码格式后，联网在服务端登记本设备。必须能连上网。 */
    suspend fun activate(codeInput: String): ActivateResult {
        // A code that fails the local format check returns Rejected before any network call is
        // made.
        val parsed = License.verify(codeInput)
            ?: return ActivateResult.Rejected("bad_format", "这个激活码不对，检查一下有没有抄错（0 和 O、1 和 I 容易看混）。")
        // A null response is treated as no connection, and nothing is written.
        val result = LicenseApi.activate(parsed.code, deviceId, deviceName)
            ?: return ActivateResult.Offline("连不上服务器，没能激活。检查一下网络再试一次 —— 激活需要联网。")
        if (!result.ok) return ActivateResult.Rejected(result.reason, result.msg)
        // All values go into one edit. Revoked is reset so an old flag does not outlive a new
        // code, and both activated_at and last_check get the current time, which restarts the
        // grace window.
        sp.edit()
            .putString(KEY_CODE, parsed.code)
            .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .putLong(KEY_SRV_EXPIRES, result.expiresAt)
            .putBoolean(KEY_SRV_REVOKED, false)
            .putInt(KEY_SRV_MAX_DEV, result.maxDevices)
            .putInt(KEY_SRV_DEV_COUNT, result.deviceCount)
            .apply()
        return ActivateResult.Ok(parsed.kind, result.expiresAt, result.deviceCount)
    }

    /**
     * 到点（[shouldCheckNow]）就联网校验一次。
     * - 服务端回 device_unknown → 用同一个码重新激活本设备。
     * - 离线 → 不动 last_check（宽限期照常计），下次联网再来。
     */
    suspend fun runDailyCheckIfDue(): CheckOutcome {
        if (!shouldCheckNow()) return CheckOutcome.Skipped
        // Null means offline. last_check stays untouched, so graceDaysLeft keeps counting down.
        val result = LicenseApi.check(code, deviceId)
            ?: return CheckOutcome.Offline
        return if (result.ok) {
            sp.edit()
                .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                .putLong(KEY_SRV_EXPIRES, result.expiresAt)
                .putBoolean(KEY_SRV_REVOKED, false)
                .putInt(KEY_SRV_MAX_DEV, result.maxDevices)
                .putInt(KEY_SRV_DEV_COUNT, result.deviceCount)
                .apply()
            CheckOutcome.Ok
        } else if (result.reason == "device_unknown") {
            // 服务端不认识本设备：靠激活再登记一次。
            val re = LicenseApi.activate(code, deviceId, deviceName)
            // The re-activation has three outcomes: success writes the same fields as a normal
            // success, a refusal is recorded through markRejected, and null is reported as
            // Offline.
            if (re != null && re.ok) {
                sp.edit()
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .putLong(KEY_SRV_EXPIRES, re.expiresAt)
                    .putBoolean(KEY_SRV_REVOKED, false)
                    .putInt(KEY_SRV_MAX_DEV, re.maxDevices)
                    .putInt(KEY_SRV_DEV_COUNT, re.deviceCount)
                    .apply()
                CheckOutcome.Ok
            } else if (re != null && !re.ok) {
                markRejected(re.reason)
                CheckOutcome.Rejected
            } else CheckOutcome.Offline
        } else {
            markRejected(result.reason)
            CheckOutcome.Rejected
        }
    }

    /**
     * "revoked" sets the flag that state checks first. Any other reason besides "expired" only
     * updates last_check, and that update also delays the next check by a full interval and
     * restarts the grace count.
     */
    private fun markRejected(reason: String?) {
        val edit = sp.edit()
        if (reason == "revoked") edit.putBoolean(KEY_SRV_REVOKED, true)
        if (reason == "expired") {
            // 没有服务端过期时间时写一个已过去的时间，让 currentExpiresAt 判过期成立。
            val expired = serverExpiresAt
            if (expired > 0L) edit.putLong(KEY_SRV_EXPIRES, expired)
            else edit.putLong(KEY_SRV_EXPIRES, now() - 1)
        }
        edit.putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /**
     * 授权失效的原因文案：停用 / 到期 / 离线宽限用完。返回空串表示无需提示。
     */
    fun serverReasonText(): String = when {
        serverRevoked -> "这个激活码已经被停用了。如果是误封，请联系售后。"
        // The order matches the checks in state: revocation first, then expiry, then offline
        // grace.
        currentExpiresAt().let { it > 0L && now() > it } -> "这个激活码已经到期了。"
        graceExpired -> "已经 ${GRACE_DAYS} 天没能联网校验，暂时回到免费版。连上网络就会自动恢复。"
        else -> ""
    }

    /** 清掉本地授权状态。设备 id 保留。 */
    fun clear() {
        // device_id, first_run, last_seen, the quota counters and the jitter are kept, so clearing
        // does not reset the trial or the free count.
        sp.edit()
            .remove(KEY_CODE)
            .remove(KEY_ACTIVATED_AT)
            .remove(KEY_LAST_CHECK)
            .remove(KEY_SRV_EXPIRES)
            .remove(KEY_SRV_REVOKED)
            .remove(KEY_SRV_MAX_DEV)
            .remove(KEY_SRV_DEV_COUNT)
            .apply()
    }

    // ---------- 量化 ----------

    /** 授权过期时间：优先服务端给的；没有时月卡从激活起算 30 天；其余返回 0（不过期）。 */
    fun currentExpiresAt(): Long {
        val srv = serverExpiresAt
        if (srv > 0L) return srv
        val k = info?.kind ?: return 0L
        // PRO and FAMILY codes without a server expiry never expire locally.
        if (k != LicenseKind.MONTH) return 0L
        val activated = activatedAtMillis()
        if (activated == 0L) return 0L
        // For example, activation at time T gives T + 2,592,000,000 ms.
        return activated + MONTH_MILLIS
    }

    /** 月卡剩余天数（向上取整），已到期/非月卡返回 0。 */
    val monthDaysLeft: Int
        get() {
            val exp = currentExpiresAt()
            if (exp <= 0L || info?.kind != LicenseKind.MONTH) return 0
            val left = exp - now()
            if (left <= 0) return 0
            // Rounds up: 1 ms left counts as 1 day, and exactly 2 days left counts as 2.
            return ((left + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
        }

    private val firstRun: Long get() = sp.getLong(KEY_FIRST_RUN, System.currentTimeMillis())
    /**
     * Falls back to now when unset, and is never below firstRun.
     */
    private val lastSeen: Long
        get() = maxOf(sp.getLong(KEY_LAST_SEEN, System.currentTimeMillis()), firstRun)

    /**
     * 试用剩余天数：用「最高见过时间」算已过天数，扛时钟回拨。
     * 试用天数为 0，结果总是 0。
     */
    val trialDaysLeft: Int
        get() {
            val passed = ((lastSeen - firstRun) / DAY_MILLIS)
            val left = 0L - passed
            return if (left > 0L && left <= 0L) left.toInt() else 0
        }

    private fun monthKey(): Int {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. Year Y and month M give Y*100+M, for example
        // 3 for March.
        return cal.get(Calendar.YEAR) * 100 + (cal.get(Calendar.MONTH) + 1)
    }

    private fun rolloverMonthIfNeeded() {
        val mk = monthKey()
        // Any differing key, including the 0 default on first run, stores the current month and
        // sets used to 0.
        if (sp.getInt(KEY_QUOTA_MONTH, 0) != mk) {
            sp.edit().putInt(KEY_QUOTA_MONTH, mk).putInt(KEY_QUOTA_USED, 0).apply()
        }
    }

    /** 免费期本月已自动回复数。 */
    val freeUsed: Int
        get() {
            rolloverMonthIfNeeded()
            return sp.getInt(KEY_QUOTA_USED, 0)
        }

    /** 免费期本月还能自动回复几条。 */
    fun freeLeft(): Int = (FREE_QUOTA_PER_MONTH - freeUsed).coerceAtLeast(0)

    /** 扣一次免费配额（不限量时不扣）。 */
    fun consumeFreeQuota() {
        // unlimited is checked first, so paid and trial states never touch the counter.
        if (unlimited) return
        rolloverMonthIfNeeded()
        val used = sp.getInt(KEY_QUOTA_USED, 0)
        // The counter has no upper bound here. freeLeft clamps the remainder at 0 once used
        // exceeds the quota.
        sp.edit().putInt(KEY_QUOTA_USED, used + 1).apply()
    }

    // ---------- 状态 ----------

    val state: LicenseState
        get() {
            // info is read once into k. The paid branch applies only when the stored code parses.
            val k = info
            if (k != null) {
                // 服务器已标 revoked → 直接掉免费期（保留 code 让用户看到原因）。
                if (serverRevoked) return LicenseState.FREE
                // 已过期 → 掉免费期。
                val exp = currentExpiresAt()
                if (exp > 0L && now() > exp) return LicenseState.FREE
                // 离线宽限到期 → 掉免费期，等联网校验恢复。
                if (graceExpired) return LicenseState.FREE
                return when (k.kind) {
                    LicenseKind.PRO -> LicenseState.PRO
                    LicenseKind.FAMILY -> LicenseState.FAMILY
                    LicenseKind.MONTH -> LicenseState.MONTH
                }
            }
            // Without a valid code, the result depends only on the trial days.
            return if (trialDaysLeft > 0) LicenseState.TRIAL else LicenseState.FREE
        }

    /** 非免费状态都不扣配额。 */
    val unlimited: Boolean get() = state != LicenseState.FREE

    /**
     * Follows unlimited exactly, so pro phrases are available in every state except FREE.
     */
    val canUseProPhrases: Boolean get() = unlimited

    /** 激活时刻（毫秒）；0=未激活。 */
    fun activatedAtMillis(): Long = sp.getLong(KEY_ACTIVATED_AT, 0L)

    /** 上次联网校验的毫秒；0=从未校验过。 */
    val lastCheckAt: Long get() = sp.getLong(KEY_LAST_CHECK, 0L)

    /**
     * Reads state once. Each branch then pulls its own figure: device count, days left, or the
     * remaining free replies.
     */
    fun statusText(): String = when (state) {
        LicenseState.PRO -> "永久版 · 不限量"
        LicenseState.FAMILY -> {
            // 台数取码型自带的 devices，取不到时按 3 台。
            val dev = info?.kind?.devices ?: MAX_DEVICES
            "家庭版 · 不限量（可装 ${dev} 台）"
        }
        LicenseState.MONTH -> "体验中 · 还剩 ${monthDaysLeft} 天"
        LicenseState.TRIAL -> "全功能试用中 · 还剩 ${trialDaysLeft} 天"
        LicenseState.FREE -> "免费版 · 本月还能回 ${freeLeft()} 条"
    }

    /** runDailyCheckIfDue() 的结果。 */
    enum class CheckOutcome { Skipped, Ok, Rejected, Offline }

    /**
     * The key strings are the persisted names in the "license" preferences file. Renaming one
     * orphans its stored value.
     */
    companion object {
        /** 每自然月免费回复次数（免费期配额）。 */
        const val FREE_QUOTA_PER_MONTH = 10

        /** 月卡时长 = 30 天（毫秒）。 */
        private const val MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000

        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        private const val KEY_FIRST_RUN = "first_run"
        private const val KEY_LAST_SEEN = "last_seen"
        private const val KEY_QUOTA_MONTH = "quota_month"
        private const val KEY_QUOTA_USED = "quota_used"
        private const val KEY_ACTIVATED_AT = "activated_at"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_SRV_EXPIRES = "srv_expires"
        private const val KEY_SRV_REVOKED = "srv_revoked"
        private const val KEY_SRV_MAX_DEV = "srv_max_devices"
        private const val KEY_SRV_DEV_COUNT = "srv_device_count"
        private const val KEY_JITTER = "check_jitter"
        private const val KEY_CODE = "code"

        /** 超过 N 天没联网校验就掉免费期。 */
        const val GRACE_DAYS = 7

        /** 联网校验间隔：一天。 */
        const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

        /** 一码多设备默认上限 3 台。 */
        private const val DEFAULT_MAX_DEVICES = 3
        /**
         * Only statusText uses this, as a fallback for the FAMILY device count. It is separate
         * from DEFAULT_MAX_DEVICES, which is the default for the server value.
         */
        private const val MAX_DEVICES = 3
    }
}
