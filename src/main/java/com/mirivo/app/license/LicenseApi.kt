/*
 * Sends license-code requests to a remote server as JSON POST bodies and turns the JSON replies
 * into small result objects. Each public suspend function builds a payload, moves to
 * Dispatchers.IO and calls postJson. activate, check and removeDevice then share parseResult,
 * while devices builds its own device list. Every failure along the way, whether in the URL, the
 * connection, the status, the body or the parsing, ends as null. The object keeps no state between
 * calls beyond its constants.
 */
package com.mirivo.app.license

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 卡密系统的服务端通信（HttpURLConnection + org.json）。
 *
 * 所有方法必须在挂起函数里调用，内部自动切到 IO 线程；
 * 网络失败一律返回 null。
 */
object LicenseApi {

    const val BASE = "https://license-server.example/api/license"

    /** 实际使用的地址：系统属性 mirivo.license.base 可以改指别处（如本机的 stubs/ 替身）。 */
    val base: String get() = System.getProperty("mirivo.license.base") ?: BASE
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private const val TIMEOUT_MS = 10_000

    /** 服务端返回的通用结果 */
    data class ServerResult(
        val ok: Boolean,
        val reason: String,
        val msg: String,
        val kind: String = "",
        val expiresAt: Long = 0L,
        val maxDevices: Int = 3,
        val deviceCount: Int = 0
    )

    /** 服务端设备记录 */
    data class Device(
        val id: String,
        val name: String,
        val lastSeen: Long,
        val current: Boolean
    )

    /** 设备列表结果 */
    data class DeviceList(
        val maxDevices: Int,
        val devices: List<Device>,
        val msg: String
    )

    /** 核心 POST：返回 null 即失败（网络 / 非 2xx / 解析 / 超时） */
    private fun postJson(path: String, payload: JSONObject): JSONObject? {
        /**
         * BASE plus path is joined as plain text, so path must start with a slash. A URL that
         * fails to parse returns null, the method's only failure signal.
         */
        val url = try {
            URL("$base$path")
        } catch (e: Exception) {
            return null
        }
        val conn = try {
            url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return null
        }
        /**
         * The finally block disconnects on every outcome, including the early return for a non-2xx
         * status.
         */
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mirivo")
            }
            // The body is encoded as UTF-8 to match the charset declared in Content-Type.
            val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bodyBytes) }
            val code = conn.responseCode
            // A non-2xx status returns before the input stream is read, so no body sent with an
            // error status is ever parsed.
            if (code !in 200..299) return null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A blank body yields null. Text that is not JSON makes the constructor throw, and the
            // catch turns that into null too.
            if (text.isBlank()) null else JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            try {
                conn.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * ok, reason and msg are read from the top level, and the license details from the nested
     * "license" object. Missing values fall back to false, empty text, 0 and a maxDevices of 3.
     * For deviceCount, the top-level value wins, then license.deviceCount, then 0; for example,
     * with no top-level field and a license count of 2, the result is 2.
     */
    private fun parseResult(json: JSONObject): ServerResult {
        val license = json.optJSONObject("license")
        return ServerResult(
            ok = json.optBoolean("ok", false),
            reason = json.optString("reason"),
            msg = json.optString("msg"),
            kind = license?.optString("kind").orEmpty(),
            expiresAt = license?.optLong("expiresAt", 0L) ?: 0L,
            maxDevices = license?.optInt("maxDevices", 3) ?: 3,
            deviceCount = json.optInt("deviceCount",
                license?.optInt("deviceCount", 0) ?: 0)
        )
    }

    // ---------- 公共 API ----------

    suspend fun activate(code: String, deviceId: String, deviceName: String): ServerResult? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("code", code)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            }
            // Only a failed request gives null here. A parsed reply with ok false still returns a
            // ServerResult, so callers must check ok.
            postJson("/activate", payload)?.let { parseResult(it) }
        }

    suspend fun check(code: String, deviceId: String): ServerResult? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("code", code)
                put("deviceId", deviceId)
            }
            postJson("/check", payload)?.let { parseResult(it) }
        }

    suspend fun devices(code: String, deviceId: String): DeviceList? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("code", code)
                put("deviceId", deviceId)
            }
            val json = postJson("/devices", payload) ?: return@withContext null
            // Unlike the other calls, devices also returns null when the server answers with ok
            // false.
            if (!json.optBoolean("ok", false)) return@withContext null
            val arr = json.optJSONArray("devices")
            val list = mutableListOf<Device>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped, and blank device names get
                    // placeholder text.
                    val item = arr.optJSONObject(i) ?: continue
                    list.add(
                        Device(
                            id = item.optString("id"),
                            name = item.optString("name").ifBlank { "未知设备" },
                            lastSeen = item.optLong("lastSeen", 0L),
                            current = item.optBoolean("current", false)
                        )
                    )
                }
            }
            // maxDevices falls back to 3, the same default that parseResult uses.
            DeviceList(json.optInt("maxDevices", 3), list, json.optString("msg"))
        }

    suspend fun removeDevice(
        code: String,
        deviceId: String,
        selfId: String
    ): ServerResult? = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("code", code)
            put("deviceId", deviceId)
            put("selfId", selfId)
        }
        postJson("/device/remove", payload)?.let { parseResult(it) }
    }
}
