package com.ralrazo.aiwriter.ui.theme

/** Font-size presets for detail page body text. */
enum class DetailFontSize(val sp: Int, val label: String) {
    SMALL(15, "小"),
    MEDIUM(16, "中"),
    LARGE(17, "大"),
    EXTRA_LARGE(18, "超"),
    ;

    /** Cycles to the next preset on double-tap. */
    fun nextByDoubleTap(): DetailFontSize =
        when (this) {
            SMALL -> MEDIUM
            MEDIUM -> LARGE
            LARGE -> EXTRA_LARGE
            // Wraps back to the smallest preset.
            EXTRA_LARGE -> SMALL
        }

    companion object {
        /**
         * Unknown values, e.g. a stored 14, fall back to MEDIUM.
         */
        fun fromSp(sp: Int): DetailFontSize = entries.find { it.sp == sp } ?: MEDIUM
    }
}
