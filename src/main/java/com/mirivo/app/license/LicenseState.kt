package com.mirivo.app.license

/** 本地授权状态 */
enum class LicenseState { PRO, FAMILY, MONTH, TRIAL, FREE }
