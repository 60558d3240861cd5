package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 文章诊断响应（后端返回）
 *
 * 顶层字段：
 * - generate_article_id：后端记录文章 ID
 * - article_md5：文章 md5
 * - category：文章分类
 * - type：文章类型
 * - items：评分维度列表
 */
data class DiagnoseResponse(
    @SerializedName("generate_article_id")
    val generateArticleId: Int = 0,

    @SerializedName("article_md5")
    val articleMd5: String = "",

    @SerializedName("category")
    val category: String = "",

    @SerializedName("type")
    val type: String = "",

    @SerializedName("items")
    val items: List<AdviceScopeItem> = emptyList()
)
