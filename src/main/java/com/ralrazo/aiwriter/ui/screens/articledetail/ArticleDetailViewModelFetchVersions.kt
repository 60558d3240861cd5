/*
 * Keeps only the versions whose done flag is 1 in versionList; errors are logged and leave the
 * list unchanged. The finally block always clears the loading flag and sets versionDataReady,
 * which therefore means the attempt finished, not that it succeeded.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun ArticleDetailViewModel.fetchVersions(styleId: Int) {
    try {
        when (val result = AppRepository.fetchArticleVersions(styleId)) {
            is NetworkResult.Success -> {
                // For example, done values [1, 0, 1] keep two entries.
                versionList = result.data.filter { it.done == 1 }
            }
            is NetworkResult.ClientError -> {
                Log.w("ArticleDetailVM", "fetchVersions: ClientError ${result.message}")
            }
            is NetworkResult.ServerError -> {
                Log.w("ArticleDetailVM", "fetchVersions: ServerError ${result.message}")
            }
        }
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "fetchVersions: exception", e)
    } finally {
        isLoadingVersions = false
        versionDataReady = true
    }
}
