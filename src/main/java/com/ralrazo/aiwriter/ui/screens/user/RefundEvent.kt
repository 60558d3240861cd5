/*
 * Refund outcomes: success with an amount, or failure with a message.
 */
package com.ralrazo.aiwriter.ui.screens.user

sealed class RefundEvent {
    data class Success(val amount: String) : RefundEvent()
    data class Failure(val message: String) : RefundEvent()
}
