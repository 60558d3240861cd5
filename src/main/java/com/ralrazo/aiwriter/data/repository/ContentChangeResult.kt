package com.ralrazo.aiwriter.data.repository

/*
 * 修改操作的统一返回结果
 */
data class ContentChangeResult(
    val message: String,
    val modifiedAt: Long
)
