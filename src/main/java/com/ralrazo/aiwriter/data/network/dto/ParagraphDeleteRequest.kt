/*
 * Paragraph-deletion request body; paragraphIndex stays null unless a caller supplies one.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class ParagraphDeleteRequest(
    val content: String,
    @SerializedName("paragraph_index") val paragraphIndex: Int? = null
)
