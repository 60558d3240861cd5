package com.ralrazo.aiwriter.data.network.dto

/**
 * code is the verification code the server sent, shown as a debug hint.
 */
data class SmsSendResponse(
    val code: String = ""
)
