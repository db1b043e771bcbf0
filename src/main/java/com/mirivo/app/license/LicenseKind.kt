/*
 * typeValue is the index in License's alphabet of the kind's symbol; devices is its device
 * allowance.
 */
package com.mirivo.app.license

enum class LicenseKind(val typeValue: Int, val symbol: Char, val title: String, val devices: Int) {
    PRO(22, 'P', "永久版", 1),
    FAMILY(15, 'F', "家庭版", 3),
    MONTH(20, 'M', "体验 30 天", 1);

    companion object {
        fun byType(v: Int): LicenseKind? = entries.firstOrNull { it.typeValue == v }
    }
}
