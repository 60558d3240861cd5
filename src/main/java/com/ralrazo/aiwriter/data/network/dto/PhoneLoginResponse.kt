/*
 * Maps a login reply, with its token pair and account type fields, onto Kotlin properties through
 * Gson.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * accessToken and refreshToken have no defaults, so the class has no no-argument constructor for
 * Gson to call.
 */
data class PhoneLoginResponse(
    val name: String = "",
    val type: Int = 0,
    val vtime: String = "",
    @SerializedName("type_name")
    val typeName: String = "",
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("token_type")
    val tokenType: String = "",
    @SerializedName("op_type")
    val opType: Int = 0
)
