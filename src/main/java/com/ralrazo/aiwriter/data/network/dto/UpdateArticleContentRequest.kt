/*
 * Request body carrying an article's new content as one string.
 */
package com.ralrazo.aiwriter.data.network.dto

data class UpdateArticleContentRequest(
    val content: String
)
