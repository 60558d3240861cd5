/*
 * Describes a purchasable member plan with its token limit, price text and period in days.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class MemberPlanResponse(
  val id: Int = 0,
  val name: String = "",
  @SerializedName("token_limit")
  val tokenLimit: Long = 0L,
  val price: String = "",
  @SerializedName("period_days")
  val periodDays: Int = 0,
)
