package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/** Request body for creating an order. */
data class CreateOrderRequest(
    @SerializedName("package_id") val packageId: Int,
    @SerializedName("pay_channel") val payChannel: Int
)
