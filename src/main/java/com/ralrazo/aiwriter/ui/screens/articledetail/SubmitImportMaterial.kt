/*
 * Creates a material from the given title and content and reports the outcome through view model
 * fields. Success closes the import dialog, shows a toast and refreshes the material list, while
 * client or server errors set importMaterialError and leave the dialog open.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.lifecycle.viewModelScope

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.MaterialRepository

import kotlinx.coroutines.launch

/** 提交导入文章档案 */
suspend fun submitImportMaterial(viewModel: ArticleDetailViewModel, finalTitle: String, finalContent: String) {
    val result = MaterialRepository.createMaterial(finalTitle, finalContent)
    when (result) {
        is NetworkResult.Success -> {
            viewModel.showImportMaterialDialog = false
            viewModel.toastMessage = "已导入资料夹"
            // Launched in viewModelScope so this function returns without waiting for the list
            // refresh.
            viewModel.viewModelScope.launch { MaterialRepository.fetchMaterials() }
        }
        is NetworkResult.ClientError -> {
            viewModel.importMaterialError = result.message
        }
        is NetworkResult.ServerError -> {
            viewModel.importMaterialError = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
        }
    }
    viewModel.isImportingMaterial = false
}
