/*
 * Login result holding access and refresh tokens, read through Gson's snake_case names.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Only the two tokens are required constructor arguments; every other field has a default.
 */
data class LoginResponse( @SerializedName("access_token") val accessToken: String, @SerializedName("refresh_token") val refreshToken: String, val did: String = "", val name: String = "", val type: Int = 0, val vtime: String = "", @SerializedName("type_name") val typeName: String = "", @SerializedName("is_new_user") val isNewUser: Boolean = false, )
