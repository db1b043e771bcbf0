/*
 * Checks redemption codes fully offline. A 15-character body over a 32-symbol alphabet packs a
 * 5-bit type, a 40-bit serial and a 30-bit signature. verify normalizes the input, decodes the
 * type and serial, and recomputes the signature through sign30. It returns LicenseInfo with the
 * 5-5-5 display form, or null.
 */
package com.mirivo.app.license

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 兑换码验码逻辑（纯离线）。
 * 算法：body = 1 字符 type + 8 字符 serial(40bit) + 6 字符 sign(30bit = HMAC-SHA256(secret, type+serial) 的高 30 位)，共 15 字符。
 * 展示码 = body 每 5 字符加 '-'。验码：标准化 → 前 9 字符解出 type/serial → HMAC 重算 30 位比对。
 */
object License {

    // region Constants

    private const val SECRET_HEX = "REPLACE_WITH_HMAC_SECRET_HEX"
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"  // 去 IL O U
    private const val BODY_LEN = 15
    const val TRIAL_DAYS = 0
    const val MONTH_DAYS = 30
    const val PRO_ID_PREFIX = "pro_"

    // endregion

    /** 非法返回 null，且不新增任何状态（纯离线） */
    fun verify(input: String): LicenseInfo? {
        val n = normalize(input)
        if (n.length != BODY_LEN) return null
        for (ch in n) if (ALPHABET.indexOf(ch) < 0) return null
        // Each character becomes its 5-bit index in ALPHABET.
        val v = IntArray(BODY_LEN) { ALPHABET.indexOf(n[it]) }
        // The first symbol is the type; for example, 'P' has index 22, which maps to PRO.
        val kind = LicenseKind.byType(v[0]) ?: return null
        var serial = 0L
        // Eight 5-bit symbols give 40 bits, which fits in a Long.
        for (i in 1..8) serial = (serial shl 5) or v[i].toLong()
        var sign = 0
        // Six symbols give 30 bits, so sign stays a non-negative Int.
        for (i in 9..14) sign = (sign shl 5) or v[i]
        if (sign != sign30(kind.typeValue, serial)) return null
        return LicenseInfo(kind, serial, format(n))
    }

    /** 标准化：大写、I/L→1、O→0、去空白与横线；含字母表外字符（如 U）时返回空串 */
    fun normalize(input: String): String = buildString {
        for (ch0 in input) {
            val ch = when (ch0) {
                'I', 'L', 'i', 'l' -> '1'
                'O', 'o' -> '0'
                else -> ch0.uppercaseChar()
            }
            // Separators are skipped after the I/L/O mapping, so "p1-..." and "PL..." normalize
            // alike.
            if (ch == ' ' || ch == '-' || ch == '\t' || ch == '\n' || ch == '\r') continue
            // The return exits normalize itself from inside buildString, yielding an empty string
            // that then fails any length check.
            if (ALPHABET.indexOf(ch) < 0) return ""   // U 或非 base32 字符 → 直接判死
            append(ch)
        }
    }

    /** 展示格式 5-5-5 */
    fun format(body: String): String {
        val n = normalize(body)
        // Input that does not normalize to 15 characters is returned unchanged.
        if (n.length != BODY_LEN) return body
        return n.substring(0, 5) + "-" + n.substring(5, 10) + "-" + n.substring(10, 15)
    }

    fun isProPhraseId(id: String): Boolean = id.startsWith(PRO_ID_PREFIX)

    private fun sign30(kind: Int, serial: Long): Int {
        // The message is 6 bytes: the type byte, then the low 40 bits of serial in big-endian
        // order.
        val raw = byteArrayOf(
            kind.toByte(),
            (serial ushr 32).toByte(), (serial ushr 24).toByte(),
            (serial ushr 16).toByte(), (serial ushr 8).toByte(), serial.toByte(),
        )
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hexToBytes(SECRET_HEX), "HmacSHA256"))
        val d = mac.doFinal(raw)
        // This takes the digest's top 30 bits: byte 0 goes to bits 29–22, byte 1 to bits 21–14,
        // byte 2 to bits 13–6, and the upper six bits of byte 3 to bits 5–0.
        val v = ((d[0].toInt() and 0xFF) shl 22) or ((d[1].toInt() and 0xFF) shl 14) or
                ((d[2].toInt() and 0xFF) shl 6) or ((d[3].toInt() and 0xFF) ushr 2)
        return v   // 上限 2^30-1
    }

    private fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            // Each pair of hex digits becomes one byte; an odd trailing digit is ignored.
            out[i] = ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
        return out
    }
}
