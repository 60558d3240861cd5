/*
 * Regenerates an article from the detail screen's regenerate dialog. It first compares the
 * article's original reference ids with the current selection. It then submits either an in-place
 * regeneration or a fresh generation through AppRepository. Finally it maps the returned
 * NetworkResult onto view-model state: the dialog flag, the navigation trigger or the error
 * message. isRegenerating is reset to false in every outcome, including exceptions and
 * cancellation.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.PermissionRequester
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun ArticleDetailViewModel.regenerateArticle(
    old: GeneratedArticle,
    draftTitle: String,
    content: String,
    extraRule: String,
    styleTendency: Int,
    generateContentScope: Int,
    keepVersion: Int
) {
    try {
    val startTime = System.currentTimeMillis()
    PermissionRequester.requestNotificationPermission()

    // A non-numeric profileId falls back to 0, so "12" gives 12 but "abc" gives 0.
    val pId = old.profileId.toIntOrNull() ?: 0
    // done == -1 selects the title typed in the dialog; any other value keeps the article's stored
    // draftTitle.
    val titleToUse = if (old.done == -1) draftTitle else old.draftTitle
    val selectedRefIds = selectedRegenerateReferenceIds()
    val oldRefIds = originalReferenceIds(old)
    val refChanged = oldRefIds != selectedRefIds
    Log.d("ArticleDetailVM", "regenerate: refChanged=$refChanged, oldRefIds=$oldRefIds, newRefIds=$selectedRefIds, noReference=$regenerateNoReference")

    // Unchanged references regenerate the article in place; changed ones submit a new generation
    val result = if (!refChanged) {
        val selectedMaterialIds = regenerateSelectedMaterialIds
            .mapNotNull { it.toIntOrNull() }
        AppRepository.submitRegenerateArticle(old.id, pId, titleToUse, content, emptyList(), extraRule, styleTendency, generateContentScope, keepVersion, selectedMaterialIds, regenerateMaterialUsageMode)
    } else {
        // The system reference is used when the user chose no reference or picked no essays.
        val isSystemRef = regenerateNoReference || regenerateSelectedEssayIds.isEmpty()
        val refId = if (isSystemRef) {
            // A zero system profile id falls back to the article's own profile id.
            if (regenerateSystemProfileId != 0) regenerateSystemProfileId else pId
        } else {
            regenerateSelectedProfileId?.toIntOrNull() ?: pId
        }
        val referenceIds = if (isSystemRef) {
            // A zero system article id sends an empty reference list instead of a list containing
            // 0.
            if (regenerateSystemArticleId != 0) listOf(regenerateSystemArticleId) else emptyList()
        } else {
            selectedRefIds
        }
        val selectedMaterialIds = regenerateSelectedMaterialIds
            .mapNotNull { it.toIntOrNull() }
        // Only imported articles pass their own id, and a non-numeric id becomes null.
        val importArtId = if (old.isImported == 1) old.id.toIntOrNull() else null
        // The argument before importArtId is 1 for a system reference and 0 otherwise.
        AppRepository.submitGenerateArticle(refId, titleToUse, content, referenceIds, extraRule, styleTendency, generateContentScope, selectedMaterialIds, regenerateMaterialUsageMode, if (isSystemRef) 1 else 0, importArtId)
    }

    Log.d("ArticleDetailVM", "regenerate: result=${result.javaClass.simpleName}")

    // Keep the loading state visible for at least 300 ms
    val elapsed = System.currentTimeMillis() - startTime
    // For example, a call that returns in 120 ms waits another 180 ms.
    if (elapsed < 300L) delay(300L - elapsed)
    when (result) {
        is NetworkResult.Success -> {
            Log.d("ArticleDetailVM", "regenerate: Success, closing dialog and navigating back")
            showRegenerateDialog = false
            // Waits dialogCloseSettleMs after hiding the dialog before bumping
            // navigateBackTrigger, whose change signals navigating back.
            delay(dialogCloseSettleMs)
            navigateBackTrigger++
        }
        is NetworkResult.ClientError -> {
            Log.w("ArticleDetailVM", "regenerate: ClientError code=${result.code}, msg=${result.message}")
            errorMessage = result.message
        }
        is NetworkResult.ServerError -> {
            Log.e("ArticleDetailVM", "regenerate: ServerError code=${result.code}, msg=${result.message}", result.throwable)
            // Network failures get a fixed retry message, while other server errors include the
            // server's message.
            errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
        }
    }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates and is not shown as an error.
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "regenerate: unexpected exception", e)
        // Falls back to a fixed connection message when the exception carries none.
        errorMessage = e.message ?: "网络异常，请检查连接"
    } finally {
        isRegenerating = false
    }
}
