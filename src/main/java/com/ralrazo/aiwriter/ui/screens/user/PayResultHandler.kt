package com.ralrazo.aiwriter.ui.screens.user

/**
 * Hands the raw result string to the view model unchanged.
 */
private suspend fun handlePayResult(viewModel: OrderListViewModel, result: String) {
    viewModel.checkPayResult(result)
}
