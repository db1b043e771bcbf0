/*
 * Phone-number and time-of-day helpers shared by the rules: normalize keeps the digits and drops a
 * +86 / 0086 country prefix, so the same caller compares equal however the number was written.
 */
package com.mirivo.app.util

object Numbers {

    /** 只留数字，去掉 +86 / 0086 前缀。 */
    fun normalize(number: String): String {
        val digits = number.filter { it.isDigit() }
        return when {
            number.trim().startsWith("+86") && digits.startsWith("86") -> digits.substring(2)
            digits.startsWith("0086") -> digits.substring(4)
            else -> digits
        }
    }

    /** 服务号：10 / 106 开头、95 开头，或不到 7 位的短号。 */
    fun isServiceNumber(number: String): Boolean {
        val n = normalize(number)
        if (n.isEmpty()) return false
        return n.startsWith("10") || n.startsWith("95") || n.length < 7
    }

    /** 一天中的第几分钟 → "HH:mm"。 */
    fun minuteToText(min: Int): String = "%02d:%02d".format(min / 60, min % 60)
}
