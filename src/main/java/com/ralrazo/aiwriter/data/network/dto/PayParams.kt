/*
 * Holds payment parameters that Gson reads from JSON under snake_case keys.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * "package" is a Kotlin keyword, hence packageValue; every parameter has a default, so a key
 * missing from the JSON stays an empty string.
 */
data class PayParams(
    @SerializedName("prepay_id")
    val prepayId: String = "",
    @SerializedName("nonce_str")
    val nonceStr: String = "",
    @SerializedName("package")
    val packageValue: String = "",
    @SerializedName("sign_type")
    val signType: String = "",
    @SerializedName("pay_sign")
    val paySign: String = "",
    @SerializedName("order_str")
    val orderStr: String = ""
)
