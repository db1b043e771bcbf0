/*
 * Sends a fixed test SMS to `target` off the main thread and toasts the result. A failure also
 * adds an entry to the reply log.
 */
package com.mirivo.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mirivo.app.ReplyLog
import com.mirivo.app.ReplyRecord
import com.mirivo.app.SmsSender

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendTestSms(
    context: Context,
    target: String,
    records: MutableState<List<ReplyRecord>>
) {
    val result = withContext(Dispatchers.IO) {
        SmsSender.send(
            context,
            target,
            "这是一条测试短信，说明「稍后回你」工作正常",
            false
        )
    }
    if (result) {
        toast(context, "已发送")
    } else {
        toast(context, "发送失败，检查短信权限")
        // Keep a record of the failed test in the reply log
        withContext(Dispatchers.IO) {
            ReplyLog.add(context, target, 0, "测试发送失败", "请检查短信权限")
        }
    }
    // The reload runs on every path, so the UI list always matches the stored log after a test.
    records.value = ReplyLog.all(context)
}
