/*
 * Converts Compose colors to and from hex strings; writing drops alpha, so the output is always
 * #RRGGBB.
 */
package com.ralrazo.aiwriter.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.Locale

fun Color.toProfileColorHex(): String {
    val rgb = toArgb() and 0x00FFFFFF
    return String.format(Locale.US, "#%06X", rgb)
}

fun parseProfileColorHex(hex: String): Color? {
    val clean = hex.trim().removePrefix("#")
    if (clean.length != 6 && clean.length != 8) return null
    val value = clean.toLongOrNull(16) ?: return null
    // Six digits get opaque alpha, so "#3366CC" becomes 0xFF3366CC; eight digits are read as
    // AARRGGBB.
    val argb = if (clean.length == 6) value or 0xFF000000L else value
    return Color(argb.toInt())
}
