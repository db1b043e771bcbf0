package com.mirivo.app.license

/** 兑换码验码返回：type、serial、展示码 */
data class LicenseInfo(val kind: LicenseKind, val serial: Long, val code: String)
