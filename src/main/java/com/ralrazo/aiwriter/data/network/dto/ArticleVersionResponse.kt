package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/** Single article version item: id, ctime, mtime, title, done, version_no, is_latest. */
data class ArticleVersionResponse(
    val id: Int,
    val ctime: String = "",
    val mtime: String = "",
    val title: String = "",
    val done: Int = 0,
    @SerializedName("version_no")
    val versionNo: Int = 0,
    @SerializedName("is_latest")
    val isLatest: Int = 0
)
