/*
 * Request body pairing a title with its content text.
 */
package com.ralrazo.aiwriter.data.network.dto

data class MaterialRequest(
    val title: String,
    val content: String
)
