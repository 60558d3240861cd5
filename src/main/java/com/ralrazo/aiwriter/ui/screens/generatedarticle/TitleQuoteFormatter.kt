package com.ralrazo.aiwriter.ui.screens.generatedarticle

/**
 * Wraps an article title in book title marks.
 */
internal val TitleQuoteFormatter = fun(it: String) =
    buildString {
        // For example, Hello becomes 《Hello》. The title itself is added unchanged.
        append("《")
        append(it)
        append("》")
    }
