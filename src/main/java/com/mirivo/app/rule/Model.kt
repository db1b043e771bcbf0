/*
 * Null-tolerant JSONArray conversions used by Condition.fromJson and PhraseSet.fromJson: a null
 * array gives an empty list, and blank strings are dropped.
 */
package com.mirivo.app.rule

import org.json.JSONArray

internal fun JSONArray?.toIntList(): List<Int> {
    if (this == null) return emptyList()
    return (0 until length()).map { optInt(it) }
}

internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
