/*
 * Handles boot broadcasts. It stores the boot time in Settings, then checks RuleStore for any
 * enabled rule triggered by incoming SMS. That flag goes to missingCritical, and a non-empty
 * result raises a single Notifier.problem alert that reports how many items are missing.
 */
package com.mirivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mirivo.app.rule.RuleStore
import com.mirivo.app.rule.TriggerType

/**
 * 开机广播：记下开机时刻，并检查关键权限是否还在，缺了就发通知提醒。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Two vendor quick-boot actions are accepted alongside the standard ones; any other action
        // returns before touching storage.
        if (action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON",
            )
        ) return

        // Any exception is swallowed, so a failure during boot never crashes the receiver.
        try {
            val app = context.applicationContext
            // 记下开机时刻
            Settings(app).setLastBootMillis(System.currentTimeMillis())

            // 是否有启用中的短信触发规则，决定要检查哪些权限
            val hasSmsRule = RuleStore.all(app).any { rule ->
                rule.enabled && rule.triggers.contains(TriggerType.SMS_RECEIVED)
            }

            // 关键权限缺失就照实通知
            val missing = missingCritical(app, hasSmsRule)
            if (missing.isNotEmpty()) {
                Notifier.problem(
                    app,
                    "「${About.APP_NAME}」现在没法工作了",
                    "有 ${missing.size} 项权限被关掉了，点开应用重新授权就能恢复。",
                )
            }
        } catch (_: Exception) {
            // 开机广播里出错就静默忽略
        }
    }
}
