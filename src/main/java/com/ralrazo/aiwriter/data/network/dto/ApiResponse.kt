/*
 * Generic envelope with a numeric code, a message and a nullable payload of type T.
 */
package com.ralrazo.aiwriter.data.network.dto

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)
