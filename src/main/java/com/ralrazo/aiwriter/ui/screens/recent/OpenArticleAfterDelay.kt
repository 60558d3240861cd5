/*
 * Waits 48 milliseconds, then passes the article id to the callback.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import kotlinx.coroutines.delay

internal suspend fun openArticleAfterDelay(
    onOpen: (String) -> Unit,
    articleId: String,
) {
    delay(48)
    onOpen(articleId)
}
