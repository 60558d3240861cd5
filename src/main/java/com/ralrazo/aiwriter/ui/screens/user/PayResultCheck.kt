/*
 * Exposes the view model's pay-result check as a suspend payload callback.
 */
package com.ralrazo.aiwriter.ui.screens.user

class PayResultCheck(
    private val viewModel: UpgradeMembershipViewModel
) : suspend (String) -> Unit {
    override suspend fun invoke(payload: String) {
        viewModel.checkPayResult(payload)
    }
}
