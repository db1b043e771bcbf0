/*
 * Receives incoming SMS broadcasts and joins the multipart segments into one body. It then
 * evaluates the rules for an SMS_RECEIVED event on an IO coroutine. If the outcome carries text,
 * that text is sent back to the sender and recorded; otherwise only a log entry is added. goAsync
 * keeps the broadcast open until the coroutine finishes.
 */
package com.mirivo.app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.mirivo.app.ReplyHistory
import com.mirivo.app.ReplyLog
import com.mirivo.app.SmsSender
import com.mirivo.app.rule.RuleEngine
import com.mirivo.app.rule.TriggerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 收到短信即触发规则。
 *
 * 这里只做取数：发件人、内容、是否长短信。
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val parts = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (e: Exception) {
            return
        }
        // A null or empty segment array ends handling before any async work starts.
        if (parts.isNullOrEmpty()) return

        // 长短信会分成多段送达，拼起来再交给规则。
        val sender = parts[0].displayOriginatingAddress ?: parts[0].originatingAddress ?: ""
        val body = parts.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }

        // goAsync must be called before onReceive returns, and finish sits in finally so the
        // broadcast is released even when handling throws.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handle(appContext, sender, body, multipart = parts.size > 1)
            } catch (_: Exception) {
                // 短信处理任何一步出问题都不能影响系统对短信本身的接收
            } finally {
                pending.finish()
            }
        }
    }

    private fun handle(context: Context, sender: String, body: String, multipart: Boolean) {
        val outcome = RuleEngine.evaluate(
            context,
            RuleEngine.Event(TriggerType.SMS_RECEIVED, number = sender, body = body),
        )

        val text = outcome.text
        // With no reply text, only the outcome's title and reason are logged and nothing is sent.
        if (text == null) {
            ReplyLog.add(context, sender, 0L, outcome.title, outcome.reason)
            return
        }

        if (SmsSender.send(context, sender, text)) {
            ReplyHistory.record(context, sender)
            // The long-message marker is appended to the logged reason only when the SMS arrived
            // in more than one segment.
            ReplyLog.add(context, sender, 0L, outcome.title, outcome.reason + if (multipart) "（长短信）" else "")
        } else {
            ReplyLog.add(context, sender, 0L, "发送失败", "短信没发出去，请检查短信权限")
        }
    }
}
