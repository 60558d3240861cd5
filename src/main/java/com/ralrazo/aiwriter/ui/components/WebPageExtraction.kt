/*
 * Holds a web page's extracted title and content text.
 */
package com.ralrazo.aiwriter.ui.components

data class WebPageExtraction(
    val title: String,
    val content: String
)
