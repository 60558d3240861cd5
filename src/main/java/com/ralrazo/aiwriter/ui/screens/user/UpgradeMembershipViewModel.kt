/*
 * Backs the membership upgrade screen with Compose-observable state. Plans come from the
 * repository cache when it has any, with a background refresh; otherwise they are fetched with
 * loading and error state. Creating an order and polling its payment status each publish one-shot
 * event fields. The UI reads each event and then calls the matching clear method. Every plan list
 * shown has the hidden plan names filtered out.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse
import com.ralrazo.aiwriter.data.network.dto.MemberPlanResponse
import com.ralrazo.aiwriter.data.repository.MemberRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 会员升级页 ViewModel：从 [MemberRepository] 读套餐列表、发起创建订单并轮询支付结果。
 *
 * 构造时自动调用 [loadPlans]。
 */
class UpgradeMembershipViewModel : ViewModel() {

    /**
     * Holds only filtered plans and stays empty until the cache or a successful fetch fills it.
     */
    var plans: List<MemberPlanResponse> by mutableStateOf(emptyList())
        private set

    var isLoadingPlans: Boolean by mutableStateOf(false)
        private set

    /** 加载套餐失败时的错误文案；为 null 表示没有错误。 */
    var loadError: String? by mutableStateOf(null)
        private set

    var isCreatingOrder: Boolean by mutableStateOf(false)
        private set

    /** 下单结果事件。消费后调用 [clearOrderEvent] 复位避免重复处理。 */
    var orderEvent: OrderEvent? by mutableStateOf(null)
        private set

    /** 是否正在轮询支付结果；为 true 时重复调用 [checkPayResult] 直接返回。 */
    var isCheckingPayResult: Boolean by mutableStateOf(false)
        private set

    /** 支付成功的订单，消费后调 [clearPaySuccessEvent]。 */
    var paySuccessEvent: MemberOrderResponse? by mutableStateOf(null)
        private set

    /** 支付未完成的提示文案，消费后调 [clearPayFailEvent]。 */
    var payFailEvent: String? by mutableStateOf(null)
        private set

    init {
        loadPlans()
    }

    fun loadPlans() {
        val cached = MemberRepository.getCachedPlans()
        // With a non-empty cache, isLoadingPlans is never set, so the screen shows cached plans
        // with no spinner.
        if (!cached.isNullOrEmpty()) {
            // 有缓存先展示，再在后台静默刷新
            plans = displayablePlans(cached)
            // Failures here are ignored, so the cached list stays on screen.
            silentRefresh()
            return
        }
        fetchPlans()
    }

    /** 过滤掉名称在 [HIDDEN_PLAN_NAMES] 中的套餐。 */
    private fun displayablePlans(plans: List<MemberPlanResponse>): List<MemberPlanResponse> =
        plans.filter { it.name !in HIDDEN_PLAN_NAMES }

    private fun fetchPlans() {
        viewModelScope.launch {
            isLoadingPlans = true
            // Clears the previous error before retrying, but keeps any plans already shown; a
            // failed fetch does not empty the list.
            loadError = null
            when (val r = MemberRepository.fetchMemberPlans()) {
                is NetworkResult.Success -> plans = displayablePlans(r.data)
                is NetworkResult.ClientError -> loadError = r.message
                is NetworkResult.ServerError -> loadError = if (r.isNetworkError) {
                    "网络异常，请稍后重试"
                } else {
                    "服务器异常: ${r.message}"
                }
            }
            // Reached after every branch of the result, so the loading flag is cleared on success
            // and on either kind of error.
            isLoadingPlans = false
        }
    }

    private fun silentRefresh() {
        viewModelScope.launch {
            val r = MemberRepository.fetchMemberPlans()
            // Only a success replaces the list; client and server errors leave the list and
            // loadError untouched.
            if (r is NetworkResult.Success) plans = displayablePlans(r.data)
        }
    }

    /** 创建订单，结果写入 [orderEvent]。 */
    fun createOrder(packageId: Int, payChannel: Int) {
        viewModelScope.launch {
            // Set for the duration of the request so the UI can show progress; the result lands in
            // orderEvent, not in a return value.
            isCreatingOrder = true
            when (val r = MemberRepository.createOrder(packageId, payChannel)) {
                is NetworkResult.Success -> orderEvent = OrderEvent.Success(r.data)
                is NetworkResult.ClientError -> orderEvent = OrderEvent.Failure(r.message)
                is NetworkResult.ServerError ->
                    orderEvent = OrderEvent.Failure(
                        if (r.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${r.message}"
                    )
            }
            isCreatingOrder = false
        }
    }

    /**
     * Without this reset, the same order event would be handled again whenever the state is read
     * after recomposition.
     */
    fun clearOrderEvent() { orderEvent = null }

    /**
     * 根据 packageId 从当前已加载的 [plans] 里查套餐名，拼成"<名称>套餐"。
     * 找不到或名称为空时返回兜底文案，避免渲染空字符串。
     */
    fun planDisplayName(packageId: Int): String {
        // For example, plans holding id 3 named "年卡" give "年卡套餐". An unknown id or a blank name
        // gives "会员套餐".
        val name = plans.firstOrNull { it.id == packageId }
            ?.name
            ?.takeIf { it.isNotBlank() }
        return if (name != null) "${name}套餐" else "会员套餐"
    }

    /**
     * 支付后按固定间隔轮询订单状态，最多 [MAX_PAY_CHECK_ATTEMPTS] 次，每次查询前等待 [PAY_CHECK_INTERVAL_MS]。
     *
     * `payStatus == 2` 为成功，3/4 为失败，其余状态继续轮询。
     */
    fun checkPayResult(orderNo: String) {
        viewModelScope.launch {
            // A second call while polling is active ends here without querying or changing the
            // events.
            if (isCheckingPayResult) return@launch
            isCheckingPayResult = true
            // 成功时记录订单，失败时记录文案；超时则两个都为 null。
            var success: MemberOrderResponse? = null
            var failMsg: String? = null
            try {
                // In the worst case, 15 attempts with 2,000 ms each mean about 30 seconds of
                // waiting before the timeout message.
                for (attempt in 1..MAX_PAY_CHECK_ATTEMPTS) {
                    // The wait comes before each query, so the first status check runs 2 seconds
                    // after the call.
                    delay(PAY_CHECK_INTERVAL_MS)
                    when (val r = MemberRepository.fetchOrderDetail(orderNo)) {
                        is NetworkResult.Success -> when (r.data.payStatus) {
                            // Clearing the other variable keeps at most one outcome set when the
                            // loop breaks.
                            2 -> { success = r.data; failMsg = null }
                            3, 4 -> { failMsg = "订单未支付成功"; success = null }
                            else -> { /* 其他状态继续轮询 */ }
                        }
                        is NetworkResult.ClientError -> {
                            // 客户端错误直接给文案并结束轮询
                            failMsg = r.message; success = null
                        }
                        // ServerError 继续轮询
                        else -> Unit
                    }
                    // 已经成功/失败就不再轮询
                    if (success != null || failMsg != null) break
                }
            } finally {
                // Done in finally so that cancellation or an exception from the fetch cannot leave
                // polling permanently blocked.
                isCheckingPayResult = false
            }
            // Exactly one event is published. When the attempts run out with both variables null,
            // payFailEvent gets the timeout message.
            if (success != null) {
                paySuccessEvent = success
            } else {
                payFailEvent = failMsg ?: "支付结果确认超时，请稍后到\"我的订单\"查看"
            }
        }
    }

    fun clearPaySuccessEvent() { paySuccessEvent = null }
    /**
     * Like clearOrderEvent, these resets keep a consumed payment outcome from being shown twice.
     */
    fun clearPayFailEvent() { payFailEvent = null }

    companion object {
        /**
         * Used together with the interval to bound the total polling time.
         */
        private const val MAX_PAY_CHECK_ATTEMPTS = 15
        private const val PAY_CHECK_INTERVAL_MS = 2_000L
        /** 不在升级页展示的套餐名。 */
        private val HIDDEN_PLAN_NAMES = setOf("连续包月")
    }
}
