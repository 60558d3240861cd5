/*
 * Quota state; absent fields default to status -1 and 100 percent usage.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class MemberQuotaInfo(
  val status: Int = -1,
  @SerializedName("usage_percent")
  val usagePercent: Double = 100.0,
)
