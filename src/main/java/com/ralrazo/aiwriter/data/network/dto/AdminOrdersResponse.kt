/*
 * Gson-mapped page of order items; hasMore reads JSON has_more and defaults to false.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class AdminOrdersResponse(
    val items: List<MemberOrderResponse> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
)
