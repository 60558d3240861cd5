/*
 * Holds a URL to fetch, tagged with a Long id.
 */
package com.ralrazo.aiwriter.ui.components

data class WebFetchTask(
    val id: Long,
    val url: String
)
