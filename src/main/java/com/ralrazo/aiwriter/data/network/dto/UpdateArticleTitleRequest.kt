/*
 * Request body carrying an article's new title as one string.
 */
package com.ralrazo.aiwriter.data.network.dto

data class UpdateArticleTitleRequest(
    val title: String
)
