/*
 * has_pending arrives as an Int, not a Boolean, and titles falls back to an empty list.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class TitlePendingResponse(
    @SerializedName("has_pending") val hasPending: Int = 0,
    val titles: List<String> = emptyList()
)
