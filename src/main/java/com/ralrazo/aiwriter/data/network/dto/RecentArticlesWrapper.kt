/*
 * Wraps a list of generated article responses with a has_more flag.
 */
package com.ralrazo.aiwriter.data.network.dto

data class RecentArticlesWrapper(
    val items: List<GeneratedArticleResponse>,
    val has_more: Boolean
)
