/*
 * Request body carrying a single url field as a string.
 */
package com.ralrazo.aiwriter.data.network.dto

data class WebFetchRequest(
    val url: String
)
