/*
 * Enumerates the events that can fire a rule, each with a stored id, label and hint; from()
 * returns null for unknown or null ids.
 */
package com.mirivo.app.rule

enum class TriggerType(
    val id: String,
    val label: String,
    /** 一句人话的说明。 */
    val hint: String,
) {
    CALL_MISSED("CALL_MISSED", "来电没接到", "铃响很久、你没看到手机的时候"),
    CALL_REJECTED("CALL_REJECTED", "来电被你按掉", "你看到来电、主动挂断的时候"),
    CALL_ENDED("CALL_ENDED", "通话结束后", "接了电话、又挂断之后"),
    SMS_RECEIVED("SMS_RECEIVED", "收到短信", "别人发短信给你的时候");

    companion object {
        fun from(id: String?): TriggerType? = entries.find { it.id == id }
    }
}
