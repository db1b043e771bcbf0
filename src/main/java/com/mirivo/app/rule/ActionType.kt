/*
 * Maps stored action ids to actions with display labels; from returns null for unknown or null
 * ids.
 */
package com.mirivo.app.rule

enum class ActionType(val id: String, val label: String) {
    REPLY_SMS("REPLY_SMS", "自动回复短信"),
    DO_NOTHING("DO_NOTHING", "什么都不做");

    companion object {
        fun from(id: String?): ActionType? = entries.firstOrNull { it.id == id }
    }
}
