/*
 * Request body whose only field, tel, holds the phone number to send to.
 */
package com.ralrazo.aiwriter.data.network.dto

data class SmsSendRequest(
    val tel: String
)
