/*
 * Wraps the member-plan and member-order API calls in RetrofitClient.safeApiCall and returns each
 * outcome as a NetworkResult. The plan and order-list calls unwrap the response into a plain list,
 * turning null data into an empty list. The detail, payment and refund calls return the wrapped
 * result unchanged. The only shared state is the plan list kept from the last successful fetch,
 * which getCachedPlans reads back.
 */
package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ContinuePayResponse
import com.ralrazo.aiwriter.data.network.dto.CreateOrderRequest
import com.ralrazo.aiwriter.data.network.dto.CreateOrderResponse
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse
import com.ralrazo.aiwriter.data.network.dto.MemberPlanResponse
import com.ralrazo.aiwriter.data.network.dto.RefundResponse

object MemberRepository {

    /**
     * This is a getter, not a stored value, so each use reads RetrofitClient.apiService again
     * instead of capturing it once.
     */
    private val api get() = RetrofitClient.apiService

    /**
     * Null until fetchMemberPlans first succeeds; a failed fetch keeps the previous list.
     */
    private var cachedPlans: List<MemberPlanResponse>? = null

    suspend fun fetchMemberPlans(): NetworkResult<List<MemberPlanResponse>> {
        val result = RetrofitClient.safeApiCall {
            api.getMemberPlans()
        }
        if (result is NetworkResult.Success) {
            // A Success with null data is cached as an empty list, so the cache is null only
            // before the first success.
            cachedPlans = result.data ?: emptyList()
            return NetworkResult.Success(cachedPlans!!)
        }
        return result
    }

    fun getCachedPlans(): List<MemberPlanResponse>? = cachedPlans

    suspend fun createOrder(
        packageId: Int,
        payChannel: Int
    ): NetworkResult<CreateOrderResponse> {
        return RetrofitClient.safeApiCall {
            api.createMemberOrder(CreateOrderRequest(packageId, payChannel))
        }
    }

    suspend fun fetchOrders(): NetworkResult<List<MemberOrderResponse>> {
        val result = RetrofitClient.safeApiCall {
            api.getMemberOrders()
        }
        if (result is NetworkResult.Success) {
            // Only the orders field is kept; a null body or field gives an empty list.
            return NetworkResult.Success(result.data?.orders ?: emptyList())
        }
        // Other results are returned as the same object, retyped to the list result by an
        // unchecked cast.
        @Suppress("UNCHECKED_CAST")
        return result as NetworkResult<List<MemberOrderResponse>>
    }

    suspend fun fetchAdminOrders(
        orderNo: String? = null,
        userId: Long? = null
    ): NetworkResult<List<MemberOrderResponse>> {
        val result = RetrofitClient.safeApiCall {
            api.getAdminOrders(orderNo, userId)
        }
        if (result is NetworkResult.Success) {
            // Same as fetchOrders, but the list is in items; a null orderNo or userId is passed
            // unchanged to getAdminOrders.
            return NetworkResult.Success(result.data?.items ?: emptyList())
        }
        @Suppress("UNCHECKED_CAST")
        return result as NetworkResult<List<MemberOrderResponse>>
    }

    suspend fun fetchOrderDetail(orderNo: String): NetworkResult<MemberOrderResponse> {
        return RetrofitClient.safeApiCall {
            api.getMemberOrderDetail(orderNo)
        }
    }

    suspend fun continuePay(orderNo: String): NetworkResult<ContinuePayResponse> {
        return RetrofitClient.safeApiCall {
            api.continueMemberOrderPay(orderNo)
        }
    }

    suspend fun refundOrder(orderNo: String): NetworkResult<RefundResponse> {
        return RetrofitClient.safeApiCall {
            api.refundMemberOrder(orderNo)
        }
    }

    suspend fun refundAdminOrder(orderNo: String): NetworkResult<RefundResponse> {
        return RetrofitClient.safeApiCall {
            api.refundAdminOrder(orderNo)
        }
    }
}
