/*
 * Request body for a style profile: name and description are required, while is_sample and color
 * default to null.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class StyleProfileRequest(
    val name: String,
    val description: String,
    @SerializedName("is_sample")
    val isSample: Int? = null,
    val color: String? = null
)
