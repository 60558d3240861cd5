/*
 * Reads a status and a usage percentage from JSON, both defaulting to zero.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class QuotaResponse(
    val status: Int = 0,
    @SerializedName("usage_percent")
    val usagePercent: Double = 0.0
)
