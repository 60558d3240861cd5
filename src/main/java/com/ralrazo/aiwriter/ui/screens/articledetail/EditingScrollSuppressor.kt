package com.ralrazo.aiwriter.ui.screens.articledetail

/**
 * Process-wide flag telling scroll code to hold off while editing.
 */
internal object EditingScrollSuppressor {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var suppressed: Boolean = false
}
