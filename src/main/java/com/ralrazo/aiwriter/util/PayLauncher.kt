/*
 * Starts a payment for an order and routes the result. Only channel 0 reaches the payment SDK;
 * every other channel, and missing parameters, end in a toast. The SDK call runs on the IO
 * dispatcher because payV2 is a blocking call. onCheckResult is called only for statuses 9000,
 * 8000 and 6004, which leaves the final order state to the caller's check.
 */
package com.ralrazo.aiwriter.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.ralrazo.aiwriter.data.network.dto.PayParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 调起支付。
 *
 * 支付宝（payChannel=0）走 SDK 调起；微信（payChannel=1）通道暂未开放，直接提示。
 * SDK 返回成功、处理中等状态时交由 onCheckResult 确认最终结果；
 * 取消和失败只做提示。
 */
suspend fun launchPay(
    context: Context,
    orderNo: String,
    payChannel: Int,
    payParams: PayParams?,
    onCheckResult: suspend (orderNo: String) -> Unit,
) {
    if (payParams == null) {
        ToastHelper.show(context, "支付参数缺失，请稍后重试")
        return
    }

    Log.d("PayLauncher", "订单 $orderNo 支付参数: $payParams")

    when (payChannel) {
        // 支付宝
        0 -> {
            if (payParams.orderStr.isBlank()) {
                ToastHelper.show(context, "支付参数缺失，请稍后重试")
                return
            }

            // PayTask needs an Activity, so the context is unwrapped, and a context with no
            // Activity behind it stops here.
            val activity = context.findActivity() ?: run {
                ToastHelper.show(context, "支付环境异常，请重试")
                return
            }
            val result = withContext(Dispatchers.IO) {
                PayTask(activity).payV2(payParams.orderStr, true)
            }

            Log.d("PayLauncher", "订单 $orderNo 支付宝支付结果: $result")

            // A missing resultStatus falls to the failure branch and is shown as "未知".
            when (result["resultStatus"]) {
                // 用户取消
                "6001" -> {
                    ToastHelper.show(context, "已取消支付")
                    return
                }
                // 成功、处理中、网络异常待确认
                "9000",
                "8000",
                "6004",
                -> onCheckResult(orderNo)
                else -> {
                    ToastHelper.show(
                        context,
                        "支付失败（${result["resultStatus"] ?: "未知"}），请重试",
                    )
                    return
                }
            }
        }
        // 微信
        1 -> {
            ToastHelper.show(context, "微信支付通道即将开放")
            return
        }
        else -> {
            ToastHelper.show(context, "不支持的支付渠道")
            return
        }
    }
}

private fun Context.findActivity(): Activity? {
    var ctx = this
    // Walks the baseContext chain and stops at the first Activity or at a context that is not a
    // ContextWrapper.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
