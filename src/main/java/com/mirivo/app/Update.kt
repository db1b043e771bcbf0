/*
 * Update check: fetches the info document through Net, keeps the last good copy with
 * Net.saveCache, and compares its versionCode with the installed one. An automatic check falls
 * back to the cached copy when the fetch fails; a manual one returns null so the caller can say
 * the check failed.
 */
package com.mirivo.app

import android.content.Context
import android.content.pm.PackageInfo

object Update {

    suspend fun check(context: Context, manual: Boolean): Net.Info? {
        val info = Net.fetch()
        if (info != null) {
            Net.saveCache(context, info)
            return info
        }
        return if (manual) null else Net.loadCache(context)
    }

    fun hasNewVersion(context: Context, info: Net.Info): Boolean =
        info.versionCode > currentVersionCode(context)

    fun currentVersionName(context: Context): String =
        packageInfo(context)?.versionName ?: About.VERSION_NAME

    private fun currentVersionCode(context: Context): Long =
        packageInfo(context)?.longVersionCode ?: 0L

    private fun packageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        null
    }
}
