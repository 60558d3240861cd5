package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 退款响应
 */
data class RefundResponse(
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("pay_status") val payStatus: Int = 0,
    /** 退款金额 */
    @SerializedName("refund_amount") val refundAmount: String = ""
)
