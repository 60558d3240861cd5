package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Order data returned when continuing payment of an existing order.
 */
data class ContinuePayResponse(
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("package_id") val packageId: Int = 0,
    @SerializedName("pay_channel") val payChannel: Int = 0,
    @SerializedName("pay_amount") val payAmount: String = "",
    @SerializedName("pay_status") val payStatus: Int = 0,
    @SerializedName("pay_params") val payParams: PayParams? = null
)
