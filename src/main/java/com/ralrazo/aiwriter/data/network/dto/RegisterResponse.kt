/*
 * Holds the registration result: user details, an access token and a refresh token, with JSON keys
 * mapped by @SerializedName.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Only the two tokens lack defaults, so Kotlin callers must supply both.
 */
data class RegisterResponse(
    @SerializedName("user_id") val userId: Int = 0,
    val tel: String = "",
    val did: String = "",
    val name: String = "",
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val type: Int = 0,
    val vtime: String = "",
    @SerializedName("type_name") val typeName: String = "",
    @SerializedName("is_new_user") val isNewUser: Boolean = false
)
