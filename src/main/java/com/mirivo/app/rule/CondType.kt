/*
 * Enumerates rule condition kinds, each with the id used in stored JSON and a display label.
 */
package com.mirivo.app.rule

enum class CondType(val id: String, val label: String) {
    IN_CONTACTS("IN_CONTACTS", "号码在通讯录里"),
    NOT_IN_CONTACTS("NOT_IN_CONTACTS", "号码不在通讯录里"),
    NOT_SERVICE_NUMBER("NOT_SERVICE_NUMBER", "排除服务号（106、短号）"),
    TIME_RANGE("TIME_RANGE", "在指定时间段内"),
    WEEKDAYS("WEEKDAYS", "在指定星期"),
    KEYWORD("KEYWORD", "内容包含关键词"),
    REPEAT_WITHIN("REPEAT_WITHIN", "短时间内重复来电");

    companion object {
        /**
         * Lookup is by id, so an unknown or null id yields null, and callers must handle that.
         */
        fun from(id: String?): CondType? = entries.firstOrNull { it.id == id }
    }
}
