/*
 * Holds the Compose state for the member order list and the payment and refund actions on it.
 * loadOrders first makes sure the member plans are cached, then fetches either the user's own
 * orders or all orders for an admin, and replaces `orders` on success. Refund, continue-pay and
 * pay-check coroutines all call loadOrders again after a successful change. Their outcomes are
 * published as nullable events or messages that stay set until the UI calls the matching clear
 * method.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MemberRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OrderListViewModel : ViewModel() {

    /**
     * Replaced wholesale by each successful load; a failed load leaves the previous list in place.
     */
    var orders by mutableStateOf<List<MemberOrderResponse>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    var isRefunding by mutableStateOf(false)
        private set
    /**
     * One-shot result of refundOrder; it stays non-null until clearRefundEvent is called.
     */
    var refundEvent by mutableStateOf<RefundEvent?>(null)
        private set
    var isContinuingPay by mutableStateOf(false)
        private set
    var continuePayEvent by mutableStateOf<ContinuePayEvent?>(null)
        private set
    var payResultMessage by mutableStateOf<String?>(null)
        /**
         * Unlike the other fields, this can also be assigned from elsewhere in the module, not
         * only inside this class.
         */
        internal set

    /**
     * A getter, so it re-reads TokenManager on every access rather than caching the role.
     */
    val isAdmin get() = TokenManager.userType == -1 // -1 = 管理员

    /** 管理员可退款的订单号集合（已支付 payStatus == 2，每个用户取一单）；非管理员返回空集合 */
    val refundableOrderNos: Set<String> get() {
        // Keeps the first paid order per userId in list order; e.g. A(user 1, paid), B(user 1,
        // paid), C(user 2, paid) yields {A, C}. Because && short-circuits, unpaid orders never
        // mark a user as seen.
        if (!isAdmin) return emptySet()
        val seen = mutableSetOf<Any?>()
        return orders
            .filter { it.payStatus == 2 && seen.add(it.userId) }
            .map { it.orderNo }
            .toSet()
    }

    init {
        // The first load starts as soon as the ViewModel is created.
        loadOrders()
    }

    fun loadOrders() {
        viewModelScope.launch {
            isLoading = true
            // Clears the previous error so a retry does not keep showing it.
            loadError = null

            // ensure plans are cached
            if (MemberRepository.getCachedPlans() == null) {
                // The fetch result is ignored; if it fails, planDisplayName falls back to the
                // generic name.
                MemberRepository.fetchMemberPlans()
            }

            val result = if (!isAdmin) {
                MemberRepository.fetchOrders()
            } else {
                MemberRepository.fetchAdminOrders()
            }

            when (result) {
                is NetworkResult.Success -> {
                    orders = result.data
                }
                is NetworkResult.ClientError -> loadError = result.message
                is NetworkResult.ServerError -> loadError = if (result.isNetworkError)
                    "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            // Reached after every branch, so the spinner is cleared on both success and error.
            isLoading = false
        }
    }

    fun planDisplayName(packageId: Int): String {
        val plan = MemberRepository.getCachedPlans()?.find { it.id == packageId }
        // A cached plan named "X" gives "X套餐"; a missing plan or a blank name gives "会员套餐".
        return plan?.name?.takeIf { it.isNotBlank() }?.let { "${it}套餐" } ?: "会员套餐"
    }

    fun continuePay(orderNo: String) {
        viewModelScope.launch {
            isContinuingPay = true
            when (val result = MemberRepository.continuePay(orderNo)) {
                is NetworkResult.Success -> {
                    val response = result.data
                    // payStatus 1 means payment must still be launched, so the response is handed
                    // to the UI. Any other status is treated as already paid.
                    if (response.payStatus == 1) {
                        continuePayEvent = ContinuePayEvent.Launch(response)
                    } else {
                        loadOrders()
                        AppRepository.notifyQuotaChanged()
                        // Launched separately so the AlreadyPaid event is set without waiting for
                        // the token refresh.
                        viewModelScope.launch { TokenManager.refreshAccessToken() }
                        continuePayEvent = ContinuePayEvent.AlreadyPaid("订单已支付")
                    }
                }
                is NetworkResult.ClientError ->
                    continuePayEvent = ContinuePayEvent.Failure(result.message)
                is NetworkResult.ServerError ->
                    continuePayEvent = ContinuePayEvent.Failure(
                        if (result.isNetworkError) "网络异常，请稍后重试"
                        else "服务器异常: ${result.message}"
                    )
            }
            isContinuingPay = false
        }
    }

    fun clearContinuePayEvent() { continuePayEvent = null }

    fun clearPayResultMessage() {
        payResultMessage = null
    }

    fun checkPayResult(orderNo: String) {
        viewModelScope.launch {
            var paid = false
            var failureMessage: String? = null
            // poll the order until it is settled or the attempts run out
            for (attempt in 1..MAX_PAY_CHECK_ATTEMPTS) {
                // Waits before every request, so polling covers at most 15 × 2000 ms = 30 s of
                // delay plus request time.
                delay(PAY_CHECK_INTERVAL_MS)
                // A ClientError ends polling with the server's message; a ServerError is retried
                // silently on the next attempt.
                when (val result = MemberRepository.fetchOrderDetail(orderNo)) {
                    is NetworkResult.Success -> {
                        val order = result.data
                        when (order.payStatus) {
                            // 2 ends polling as paid, 3 and 4 end it as failed, and any other
                            // status keeps polling.
                            2 -> { paid = true; break }
                            3, 4 -> { failureMessage = "订单未支付成功"; break }
                            else -> { }
                        }
                    }
                    is NetworkResult.ClientError -> { failureMessage = result.message; break }
                    is NetworkResult.ServerError -> { }
                }
            }
            if (paid) {
                payResultMessage = "支付成功"
                loadOrders()
                AppRepository.notifyQuotaChanged()
                viewModelScope.launch { TokenManager.refreshAccessToken() }
            } else {
                // The timeout text is used only when attempts ran out without a paid or failed
                // result.
                payResultMessage = failureMessage ?: "支付结果确认超时，请稍后到\"我的订单\"查看"
            }
        }
    }

    fun refundOrder(orderNo: String) {
        viewModelScope.launch {
            isRefunding = true
            // Admins use the admin refund endpoint; everyone else uses the user endpoint.
            val result = if (isAdmin)
                MemberRepository.refundAdminOrder(orderNo)
            else
                MemberRepository.refundOrder(orderNo)
            when (result) {
                is NetworkResult.Success -> {
                    val data = result.data
                    // On success the refunded amount goes to the UI and the list is reloaded.
                    refundEvent = RefundEvent.Success(data.refundAmount)
                    loadOrders()
                }
                is NetworkResult.ClientError -> refundEvent = RefundEvent.Failure(result.message)
                is NetworkResult.ServerError -> refundEvent = RefundEvent.Failure(
                    if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                )
            }
            isRefunding = false
        }
    }

    /**
     * Called by the UI after it has handled the event, so that the event is not shown again.
     */
    fun clearRefundEvent() { refundEvent = null }

    companion object {
        private const val MAX_PAY_CHECK_ATTEMPTS = 15
        private const val PAY_CHECK_INTERVAL_MS = 2000L
    }
}
