/*
 * Three outcomes of a continue-pay request: launch with the server response, already paid, or
 * failure with a message.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.network.dto.ContinuePayResponse

sealed class ContinuePayEvent {
    data class Launch(val response: ContinuePayResponse) : ContinuePayEvent()
    data class AlreadyPaid(val message: String) : ContinuePayEvent()
    data class Failure(val message: String) : ContinuePayEvent()
}
