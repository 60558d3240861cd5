/*
 * Reply to a new-notice check, carrying has_new as an integer.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class NewNoticeCheckResponse(
  @SerializedName("has_new")
  val hasNew: Int,
)
