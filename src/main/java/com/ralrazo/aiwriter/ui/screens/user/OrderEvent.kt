/*
 * Reports an order outcome as either the created-order response or a failure message.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.network.dto.CreateOrderResponse

sealed class OrderEvent {
    data class Success(val order: CreateOrderResponse) : OrderEvent()
    data class Failure(val message: String) : OrderEvent()
}
