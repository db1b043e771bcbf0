/*
 * Fetches a small JSON document with the latest version, changelog, announcement and about text,
 * and mirrors it in a private SharedPreferences file. fetch runs on the IO dispatcher and turns
 * every failure into null. Callers can then fall back to loadCache, which rebuilds an Info from
 * the keys saveCache wrote. The JSON parsing, saveCache and loadCache all use the same key names,
 * so a new Info field needs matching changes in all three places.
 */
package com.mirivo.app

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 信息接口：拉取版本更新、公告和关于信息，并在本地缓存上次拉到的结果。
 */
object Net {

    /** 默认的信息接口地址。 */
    const val INFO_URL = "https://info.example/api/hou/info"

    /** 实际使用的地址：系统属性 mirivo.info.url 可以改指别处（如本机的 stubs/ 替身）。 */
    val infoUrl: String get() = System.getProperty("mirivo.info.url") ?: INFO_URL

    /**
     * Every field is non-null. Missing JSON keys become empty strings, and a missing versionCode
     * becomes 0.
     */
    data class Info(
        val version: String,
        val versionCode: Int,
        val downloadUrl: String,
        val changelog: String,
        val announcement: String,
        val about: String,
    )

    /** 拉信息。地址为空、连不上、非 2xx 或解析失败一律返回 null。
     * infoUrl = 信息接口的完整地址，默认走 infoUrl 属性（未设置时即内置 INFO_URL）。 */
    suspend fun fetch(infoUrl: String = this.infoUrl): Info? = withContext(Dispatchers.IO) {
        if (infoUrl.isBlank()) return@withContext null
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(infoUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Eight-second connect and read limits keep an unreachable server from holding the
                // coroutine for long.
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mirivo")
            }
            // Reading responseCode sends the request; a 404, for example, returns null without
            // reading the body.
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else return@withContext null
            // Malformed JSON throws here and is caught below, which yields null.
            val j = JSONObject(body)
            Info(
                version = j.optString("version"),
                versionCode = j.optInt("versionCode", 0),
                downloadUrl = j.optString("downloadUrl"),
                changelog = j.optString("changelog"),
                announcement = j.optString("announcement"),
                about = j.optString("about"),
            )
        } catch (e: Exception) {
            null
        } finally {
            // This runs on every path, including the early return above; errors from disconnect
            // are ignored.
            try { conn?.disconnect() } catch (e: Exception) {}
        }
    }

    // =====================================================================
    // 信息缓存 —— 把上次拉到的信息存进本地，断网时还能显示。
    // =====================================================================

    private const val CACHE_PREFS = "net_cache"

    /**
     * All fields go through one editor with apply(), so the write is asynchronous and overwrites
     * the previous snapshot key by key.
     */
    fun saveCache(context: Context, info: Info) {
        try {
            context.applicationContext.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("version", info.version)
                .putInt("versionCode", info.versionCode)
                .putString("downloadUrl", info.downloadUrl)
                .putString("changelog", info.changelog)
                .putString("announcement", info.announcement)
                .putString("about", info.about)
                .apply()
        } catch (e: Exception) { /* 缓存写失败直接忽略 */ }
    }

    /** 读上次缓存。没有缓存或读取出错 → null。 */
    fun loadCache(context: Context): Info? {
        return try {
            val sp = context.applicationContext.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // The cache counts as present if either key exists. Otherwise null tells the caller
            // that nothing has been saved yet.
            if (!sp.contains("version") && !sp.contains("announcement")) return null
            Info(
                version = sp.getString("version", "") ?: "",
                versionCode = sp.getInt("versionCode", 0),
                downloadUrl = sp.getString("downloadUrl", "") ?: "",
                changelog = sp.getString("changelog", "") ?: "",
                announcement = sp.getString("announcement", "") ?: "",
                about = sp.getString("about", "") ?: "",
            )
        } catch (e: Exception) { null }
    }
}
