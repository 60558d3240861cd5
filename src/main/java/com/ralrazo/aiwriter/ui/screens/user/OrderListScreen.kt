/*
 * Shows the signed-in user's orders as a list and drives three flows from them: paying a pending
 * order again, copying an order number, and refunding an order. All data comes from
 * OrderListViewModel, and this code only reads its state and calls its methods. Results come back
 * as one-shot event fields (refund, continue-pay and pay-check message). Each event is watched by
 * its own LaunchedEffect, shown as a toast and then cleared on the view model. A refund goes
 * through a confirmation dialog held in local state, and the request is sent only after the user
 * confirms.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse
import com.ralrazo.aiwriter.data.network.dto.parseIsoTimeToMillis
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.TimeUtils
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.launchPay

/**
 * 我的订单列表：展示订单，支持续支付、复制订单号与退款。
 */
@Composable
fun OrderListScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the order
    // list and pending events survive recomposition instead of being rebuilt with the composable.
    val vm: OrderListViewModel = viewModel()
    /** 待确认退款的订单；非空时显示确认弹窗。 */
    var pendingRefundOrder by remember { mutableStateOf<MemberOrderResponse?>(null) }

    // 退款结果 toast
    LaunchedEffect(vm.refundEvent) {
        // The effect restarts each time the event reference changes. After clearing, it runs again
        // with null and returns here without showing anything.
        val ev = vm.refundEvent ?: return@LaunchedEffect
        when (ev) {
            is RefundEvent.Success  -> ToastHelper.show(context, "退款成功（¥${ev.amount}）")
            is RefundEvent.Failure  -> ToastHelper.show(context, ev.message)
        }
        // Clearing after the toast keeps a stale event from showing again when the screen
        // re-enters composition. It also resets the key, so a later event equal to this one still
        // restarts the effect.
        vm.clearRefundEvent()
    }
    // 续支付结果：拉起支付 / 已支付 / 失败
    LaunchedEffect(vm.continuePayEvent) {
        val ev = vm.continuePayEvent ?: return@LaunchedEffect
        // Only Launch starts the payment SDK, passing the order number, channel and params from
        // the response. The callback's result string goes through handlePayResult into
        // checkPayResult, and its outcome comes back later as payResultMessage. AlreadyPaid and
        // Failure just show their message.
        when (ev) {
            is ContinuePayEvent.Launch         -> launchPay(context, ev.response.orderNo, ev.response.payChannel, ev.response.payParams) { handlePayResult(vm, it) }
            is ContinuePayEvent.AlreadyPaid    -> ToastHelper.show(context, ev.message)
            is ContinuePayEvent.Failure        -> ToastHelper.show(context, ev.message)
        }
        // This is cleared for the same reason as the refund event: each continue-pay result is
        // handled once, and an equal later event still triggers the effect.
        vm.clearContinuePayEvent()
    }
    // 支付返回后的轮询结果
    LaunchedEffect(vm.payResultMessage) {
        // This message is the end of the continue-pay flow: the payment app returns,
        // checkPayResult polls, and the text ends up here.
        val msg = vm.payResultMessage ?: return@LaunchedEffect
        ToastHelper.show(context, msg)
        vm.clearPayResultMessage()
    }

    // The top bar and the Scaffold share topBarBg, so the area behind the content matches the bar.
    Scaffold(
        containerColor = LocalAppColors.current.topBarBg,
        topBar = {
            Surface(color = LocalAppColors.current.topBarBg) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onBack, modifier = Modifier.size(width = 32.dp, height = 40.dp)) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回",
                                tint = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        Text(
                            text = "我的订单",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 14.dp)
                        )
                    }
                    HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The branches are checked in order. The spinner shows only while loading with an
            // empty list, so a reload over existing orders keeps the list visible. For example,
            // isLoading true with three orders falls through to the LazyColumn. An error view
            // replaces the list only when there is nothing to show.
            if (vm.isLoading && vm.orders.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.Center), strokeWidth = 3.dp)
            } else if (vm.orders.isEmpty() && vm.loadError != null) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fallback text is used if loadError reads null at this point.
                    Text(
                        text = vm.loadError ?: "订单加载失败",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    // Retry calls the same loader again, and its isLoading/loadError state picks
                    // which branch is drawn next.
                    TextButton(onClick = { vm.loadOrders() }) {
                        Text("重试", color = MaterialTheme.colorScheme.primary)
                    }
                }
            } else if (vm.orders.isEmpty()) {
                // This branch is reached when loading finished with no orders and no error.
                Text(
                    text = "暂无订单",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by orderNo keeps each card's remembered state, such as its open copy
                    // menu, with the right order when the list changes. LazyColumn keys must be
                    // unique, so each orderNo must appear only once. The refund button's
                    // visibility comes from membership in refundableOrderNos, and tapping it only
                    // stores the order for the dialog.
                    items(vm.orders, key = { it.orderNo }) { order ->
                        OrderCard(
                            order = order,
                            title = vm.planDisplayName(order.packageId),
                            showUserInfo = vm.isAdmin,
                            canRefund = vm.refundableOrderNos.contains(order.orderNo),
                            onContinuePay = { vm.continuePay(order.orderNo) },
                            onRefund = { pendingRefundOrder = order }
                        )
                    }
                }
            }
        }
    }

    // The dialog exists only while pendingRefundOrder is non-null. Confirming starts the refund
    // and clears that state at once, so the dialog closes immediately and the result arrives as a
    // toast through refundEvent. The isRefunding guards on dismiss and the buttons apply when the
    // dialog is opened while an earlier refund is still in progress.
    pendingRefundOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { if (!vm.isRefunding) pendingRefundOrder = null },
            title = { Text("申请退款") },
            text = {
                Text(
                    "是否要将订单号为\"${order.orderNo}\"的订单退款？",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.refundOrder(order.orderNo)
                        pendingRefundOrder = null
                    },
                    enabled = !vm.isRefunding
                ) {
                    // Red marks confirming as the destructive choice, and the label switches while
                    // a refund is in progress.
                    Text(
                        if (vm.isRefunding) "退款中…" else "确认退款",
                        color = RefundRed
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingRefundOrder = null },
                    enabled = !vm.isRefunding
                ) { Text("取消") }
            }
        )
    }
}

/**
 * combinedClickable, used for the long-press copy menu, needs this experimental opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun OrderCard(
    order: MemberOrderResponse,
    title: String,
    showUserInfo: Boolean,
    canRefund: Boolean,
    onContinuePay: () -> Unit,
    onRefund: () -> Unit
) {
    // The context and clipboard are read here because the menu's onClick lambda is not composable
    // and cannot read CompositionLocals itself.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each card remembers its own menu flag, so opening one card's copy menu leaves the others
    // closed.
    var menuExpanded by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // 管理员视角额外显示下单用户信息
            if (showUserInfo) {
                // The user ID, phone and mapped account type are shown only when the screen says
                // the viewer is an admin.
                Text(
                    text = "用户ID ${order.userId}  ·  电话 ${order.tel}  ·  类型 ${adminUserTypeLabel(order.type)}",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
                Spacer(Modifier.height(6.dp))
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight(500),
                    modifier = Modifier.weight(1f)
                )
                // The status text comes from the server, while its colour comes from the numeric
                // payStatus through payStatusColor.
                Text(
                    text = order.payStatusName,
                    style = MaterialTheme.typography.bodySmall,
                    color = payStatusColor(order.payStatus)
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "¥${order.payAmount}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight(600),
                    modifier = Modifier.weight(1f)
                )
                Column(horizontalAlignment = Alignment.End) {
                    // The label and the timestamp below use the same rule: the pay time if
                    // present, otherwise the creation time. That way the label always names the
                    // time shown.
                    Text(
                        text = if (order.payTime != null) "支付时间" else "下单时间",
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                    )
                    // The ISO string is turned into epoch millis before it is formatted for
                    // display.
                    Text(
                        text = TimeUtils.formatDateTime(parseIsoTimeToMillis(order.payTime ?: order.ctime)),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // 长按订单号弹出复制菜单
            Box {
                // A long press opens the copy menu. The empty onClick only fills the parameter
                // combinedClickable requires, so a plain tap does nothing.
                Text(
                    text = "订单号 ${order.orderNo}",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    modifier = Modifier.combinedClickable(
                        onLongClick = { menuExpanded = true },
                        onClick = {}
                    )
                )
                // Placing the menu in the same Box as the text anchors it under the order number.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    containerColor = LocalAppColors.current.menuBg,
                    tonalElevation = 0.dp
                ) {
                    // The menu closes before copying, and the toast confirms the copy because the
                    // clipboard change is not visible.
                    DropdownMenuItem(
                        text = { Text("复制订单号") },
                        onClick = {
                            menuExpanded = false
                            clipboard.setText(AnnotatedString(order.orderNo))
                            ToastHelper.show(context, "订单号已复制")
                        }
                    )
                }
            }
            // 待支付订单可续支付
            val isPending = order.payStatus == 1
            // The button row is drawn only when there is an action. Pending is status 1, the same
            // value payStatusColor paints orange. Both buttons can appear together: a pending
            // order in refundableOrderNos shows 去支付 and then 退款. For example, status 2 with no
            // refund permission draws no row at all.
            if (canRefund || isPending) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    if (isPending) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.primary)
                                .clickable(onClick = onContinuePay)
                                .padding(horizontal = 16.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "去支付",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                    if (canRefund) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.primary)
                                .clickable(onClick = onRefund)
                                .padding(horizontal = 16.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "退款",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Status 1 (pending) maps to orange and 2 to the theme primary. Any other value, for example 3,
 * falls back to the muted onSurfaceVariant.
 */
@Composable
private fun payStatusColor(status: Int): Color = when (status) {
    1 -> PendingOrange
    2 -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Maps the numeric user type to a label for the admin line. Any value not listed, for example 4 or
 * -2, shows as the generic "会员".
 */
private fun adminUserTypeLabel(type: Int): String = when (type) {
    -1 -> "系统用户"
    0 -> "临时用户"
    1 -> "包月用户"
    2 -> "连续包月用户"
    3 -> "包年用户"
    else -> "会员"
}

/**
 * These fixed colours are used outside the theme: red for the refund confirm text and orange for
 * pending status.
 */
private val RefundRed = Color(0xFFE53935)
private val PendingOrange = Color(0xFFFF9800)

/**
 * Wraps the view model call so launchPay's result callback hands the raw result string to
 * checkPayResult, which produces payResultMessage.
 */
private suspend fun handlePayResult(viewModel: OrderListViewModel, result: String) {
    viewModel.checkPayResult(result)
}
