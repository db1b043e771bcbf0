/*
 * Looks up a phone number with the contacts provider's phone-lookup filter and returns three
 * states: true (found), false (not found) or null (no permission, or the query threw).
 */
package com.mirivo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

/** 通讯录查询：判断号码是不是已存进通讯录。 */
object ContactChecker {

    /**
     * 这个号码是不是在通讯录里。
     * 没有通讯录权限或查询出错时返回 null，表示「查不了」。
     */
    fun isKnownContact(context: Context, number: String): Boolean? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)
            )
            // Only whether a first row exists matters. A null cursor or an empty result both give
            // false, so false always means the lookup ran and matched nothing.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID),
                null, null, null)?.use { it.moveToFirst() } ?: false
        } catch (e: Exception) {
            // 查询出错，当作查不了
            null
        }
    }

}
