/*
 * Registration payload: a required tel, plus a did defaulting to empty.
 */
package com.ralrazo.aiwriter.data.network.dto

data class RegisterRequest(
    val tel: String,
    val did: String = ""
)
