/*
 * Holds the outcome of a fetch: either a title and content, or an error message.
 */
package com.ralrazo.aiwriter.ui.components

internal sealed class FetchResult {
    data class Success(val title: String, val content: String) : FetchResult()
    data class Failure(val message: String) : FetchResult()
}
