/*
 * Maps any list item to null, so no key is produced.
 */
package com.ralrazo.aiwriter.ui.screens.user

internal object FeedbackScreenDefaultKey {
    operator fun invoke(item: Any?): Nothing? = null
}
