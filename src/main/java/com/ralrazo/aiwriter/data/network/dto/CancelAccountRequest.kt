package com.ralrazo.aiwriter.data.network.dto

/**
 * Request body that carries the SMS verification code, as code.
 */
data class CancelAccountRequest(
    val code: String
)
