package com.mirivo.app.license

/** 激活结果 */
sealed class ActivateResult {
    /** 激活成功 */
    data class Ok(val kind: LicenseKind, val expiresAt: Long, val deviceCount: Int) : ActivateResult()
    /** 被拒绝：reason 为原因，msg 为提示文字 */
    data class Rejected(val reason: String, val msg: String) : ActivateResult()
    /** 联网失败 */
    data class Offline(val msg: String) : ActivateResult()
}
