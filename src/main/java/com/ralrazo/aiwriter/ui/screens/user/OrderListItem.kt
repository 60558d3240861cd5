/*
 * Renders one order row from the filtered list, combining view-model lookups into OrderCard
 * arguments and wiring the pay and refund callbacks to that order.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse

@Composable
private fun LazyItemScope.OrderListItem(
    index: Int,
    filteredOrders: List<MemberOrderResponse>,
    viewModel: OrderListViewModel,
    onRefundClick: (MemberOrderResponse) -> Unit
) {
    val order = filteredOrders[index]
    val planName = viewModel.planDisplayName(order.packageId)
    val isAdmin = viewModel.isAdmin()
    // The refund action is offered only when this order number is in the view model's refundable
    // set.
    val canRefund = viewModel.refundableOrderNos.contains(order.orderNo)
    OrderCard(order, planName, isAdmin, canRefund, { viewModel.continuePay(order.orderNo) }, { onRefundClick(order) })
}
