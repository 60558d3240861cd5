/*
 * Carries tel, did and code strings, sent under the same property names.
 */
package com.ralrazo.aiwriter.data.network.dto

data class PhoneLoginRequest(
    val tel: String,
    val did: String,
    val code: String
)
