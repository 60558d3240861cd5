/*
 * Holds url, title and content strings whose JSON keys match the property names, so no
 * SerializedName is needed.
 */
package com.ralrazo.aiwriter.data.network.dto

data class WebFetchResponse(
    val url: String = "",
    val title: String = "",
    val content: String = ""
)
