package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrazo.aiwriter.data.network.dto.MemberPlanResponse
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.launchPay

/**
 * Visible only inside this file; pairs a title with its note.
 */
private data class Benefit(val title: String, val note: String)

/**
 * Only iconChar may be omitted. Label, channel and iconColor are always required.
 */
private data class PayMethod(
    val label: String,
    val channel: Int,
    val iconChar: String = "",
    val iconColor: Color,
)

private val benefits = listOf(
    Benefit("更多生成额度", "按套餐额度生成文章"),
    Benefit("长篇范文", "升级会员支持5000字范文"),
)

private val payMethods = listOf(
    PayMethod("支付宝", 0, "支", Color(0xFF1677FF)),
    PayMethod("微信支付", 1, "微", Color(0xFF07C160)),
)

/**
 * 升级会员：套餐、支付方式、下单并拉起支付，支付后轮询结果。
 * Holds no constant composable lambda of its own: those come from
 * UpgradeMembershipSlots.
 */
@Composable
fun UpgradeMembershipScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val vm: UpgradeMembershipViewModel = viewModel()
    var selectedPlanId by remember { mutableStateOf<Int?>(null) }
    var payChannel by remember { mutableIntStateOf(0) }
    val selectedPlan = vm.plans.firstOrNull { it.id == selectedPlanId } ?: vm.plans.firstOrNull()

    // 下单结果：成功则拉起支付，失败提示
    LaunchedEffect(vm.orderEvent) {
        val ev = vm.orderEvent ?: return@LaunchedEffect
        when (ev) {
            is OrderEvent.Success -> launchPay(context, ev.order.orderNo, ev.order.payChannel, ev.order.payParams, PayResultCheck(vm))
            is OrderEvent.Failure -> ToastHelper.show(context, ev.message)
        }
        // Cleared after handling: clearing changes the key and would cancel a running launchPay.
        vm.clearOrderEvent()
    }
    LaunchedEffect(vm.payFailEvent) {
        val msg = vm.payFailEvent ?: return@LaunchedEffect
        ToastHelper.show(context, msg)
        vm.clearPayFailEvent()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(32.dp, 40.dp),
                content = UpgradeMembershipSlots.BackIcon
            )
            UpgradeText("升级会员", Modifier.padding(vertical = 14.dp))
        }
        HorizontalDivider()
        AnimatedVisibility(
            visible = vm.isCheckingPayResult,
            content = UpgradeMembershipSlots.PaymentCheckingNotice
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            benefits.forEach { BenefitRow(it) }
            Spacer(Modifier.height(16.dp))
            when {
                vm.isLoadingPlans && vm.plans.isEmpty() -> CircularProgressIndicator(modifier = Modifier.size(32.dp))
                vm.plans.isEmpty() && vm.loadError != null -> {
                    UpgradeText(vm.loadError ?: "", Modifier)
                    TextButton(
                        onClick = { vm.loadPlans() },
                        content = UpgradeMembershipSlots.RetryLabel
                    )
                }
                else -> vm.plans.forEach { plan ->
                    PlanCard(plan, plan.id == selectedPlan?.id) { selectedPlanId = plan.id }
                }
            }
            Spacer(Modifier.height(16.dp))
            payMethods.forEach { method ->
                PayMethodRow(method, method.channel == payChannel) { payChannel = method.channel }
            }
        }
        Button(
            onClick = { selectedPlan?.let { vm.createOrder(it.id, payChannel) } },
            enabled = selectedPlan != null && !vm.isCreatingOrder && !vm.isCheckingPayResult,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            content = UpgradeMembershipSlots.UpgradeNowLabel
        )
    }

    vm.paySuccessEvent?.let { order ->
        AlertDialog(
            onDismissRequest = { vm.clearPaySuccessEvent() },
            title = UpgradeMembershipSlots.PaySuccessTitle,
            text = { UpgradeText(vm.planDisplayName(order.packageId), Modifier) },
            confirmButton = {
                Button(
                    onClick = {
                        vm.clearPaySuccessEvent()
                        onBack()
                    },
                    content = UpgradeMembershipSlots.DoneLabel
                )
            }
        )
    }
}

@Composable
private fun UpgradeText(text: String, modifier: Modifier) {
    Text(text = text, modifier = modifier, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun BenefitRow(benefit: Benefit) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(benefit.title, style = MaterialTheme.typography.bodyLarge)
        Text(benefit.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PlanCard(plan: MemberPlanResponse, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Text("¥${plan.price} / ${plan.periodDays}天", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun PayMethodRow(method: PayMethod, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(method.iconChar, color = method.iconColor, style = MaterialTheme.typography.titleMedium)
        Text(method.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(start = 12.dp))
        Text(if (selected) "●" else "○", color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
