package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.ui.graphics.Color

// Preset avatar colors, the profile color picker rows, the custom style avatar color and
// the set of avatar colors that count as dark.

val avatarColors = listOf(
    Color(0xFF7986CB), Color(0xFFA1887F), Color(0xFF80CBC4), Color(0xFF9FA8DA),
    Color(0xFFEF9A9A), Color(0xFFBCAAA4), Color(0xFFC5E1A5), Color(0xFFF48FB1),
    Color(0xFFB39DDB), Color(0xFFFFCC80), Color(0xFFFFAB91), Color(0xFF4DB6AC),
    Color(0xFFCE93D8), Color(0xFF8D6E63), Color(0xFFE6EE9C), Color(0xFFFFE082),
    Color(0xFF64B5F6), Color(0xFF81C784), Color(0xFF4DD0E1), Color(0xFFBA68C8),
    Color(0xFF9575CD), Color(0xFFF06292), Color(0xFFFFD54F), Color(0xFFDCE775),
)

/**
 * Holds the same 24 colors as avatarColors, regrouped into 4 rows of 6, so a color added to or
 * removed from one list also belongs in the other.
 */
val profileColorPickerRows: List<List<Color>> = listOf(
    listOf(
        Color(0xFFA1887F),
        Color(0xFFBCAAA4),
        Color(0xFF8D6E63),
        Color(0xFFEF9A9A),
        Color(0xFFFFAB91),
        Color(0xFFFFCC80),
    ),
    listOf(
        Color(0xFFFFE082),
        Color(0xFFFFD54F),
        Color(0xFFE6EE9C),
        Color(0xFFDCE775),
        Color(0xFFC5E1A5),
        Color(0xFF81C784),
    ),
    listOf(
        Color(0xFF4DB6AC),
        Color(0xFF80CBC4),
        Color(0xFF4DD0E1),
        Color(0xFF64B5F6),
        Color(0xFF7986CB),
        Color(0xFF9FA8DA),
    ),
    listOf(
        Color(0xFF9575CD),
        Color(0xFFB39DDB),
        Color(0xFFBA68C8),
        Color(0xFFCE93D8),
        Color(0xFFF48FB1),
        Color(0xFFF06292),
    ),
)

val customStyleAvatarColor: Color = Color(0xFFA7A7A7)

/**
 * Every entry is also in avatarColors. Lookups match by exact color value, so a shade not listed
 * here, including customStyleAvatarColor, counts as not dark.
 */
private val darkAvatarColors: Set<Color> = setOf(
    Color(0xFF7986CB), Color(0xFFA1887F), Color(0xFFB39DDB),
    Color(0xFF4DB6AC), Color(0xFF8D6E63), Color(0xFF9575CD),
)
