package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Data of a newly created order.
 */
data class CreateOrderResponse(
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("package_id") val packageId: Int = 0,
    @SerializedName("pay_channel") val payChannel: Int = 0,
    @SerializedName("pay_amount") val payAmount: String = "",
    @SerializedName("pay_status") val payStatus: Int = 0,
    @SerializedName("pay_params") val payParams: PayParams? = null
)
