/*
 * Gson-mapped entry pairing an integer index with text and a scope string that defaults to
 * "single".
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class AdviceScopeItem(
    @SerializedName("index")
    val index: Int = 0,
    @SerializedName("text")
    val text: String = "",
    @SerializedName("scope")
    val scope: String = "single",
)
