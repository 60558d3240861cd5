package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 文章诊断请求
 *
 * - category / type：可选，默认为 null
 * - article_md5：文章 md5
 */
data class DiagnoseRequest(
    @SerializedName("category")
    val category: String? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("article_md5")
    val articleMd5: String? = null
)
