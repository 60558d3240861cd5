/*
 * Parsed member status reply; quota stays null when the reply omits it.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class MemberInfoResponse(
  val type: Int = 0,
  @SerializedName("type_name")
  val typeName: String = "",
  val vtime: String = "",
  val quota: MemberQuotaInfo? = null,
)
