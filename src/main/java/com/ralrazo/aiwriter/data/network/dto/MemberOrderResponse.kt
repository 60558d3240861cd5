/*
 * Describes one payment order from the server, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * payTime is the only nullable field, so an absent pay_time reads as null while other missing keys
 * fall back to empty strings or zero.
 */
data class MemberOrderResponse(
  @SerializedName("order_no")
  val orderNo: String = "",
  @SerializedName("package_id")
  val packageId: Int = 0,
  @SerializedName("pay_channel")
  val payChannel: Int = 0,
  @SerializedName("pay_amount")
  val payAmount: String = "",
  @SerializedName("add_quota")
  val addQuota: Long = 0L,
  @SerializedName("pay_status")
  val payStatus: Int = 0,
  @SerializedName("pay_status_name")
  val payStatusName: String = "",
  @SerializedName("trade_no")
  val tradeNo: String = "",
  @SerializedName("pay_time")
  val payTime: String? = null,
  val ctime: String = "",
  @SerializedName("user_id")
  val userId: Long = 0L,
  val type: Int = 0,
  val tel: String = "",
)
