/*
 * Request body sending draft text under the draft_content key.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class UpdateArticlePointsRequest(
    @SerializedName("draft_content") val draftContent: String
)
