package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle

/** One page of articles. */
data class RecentPage(
    val articles: List<GeneratedArticle>,
    /** More rows exist after this page. */
    val hasMore: Boolean
)
