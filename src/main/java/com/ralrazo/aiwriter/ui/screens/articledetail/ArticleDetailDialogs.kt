/*
 * Shows every modal dialog of the article detail screen from state held in ArticleDetailViewModel.
 * Each dialog composable reads a visibility flag and its data from the view model, and sends
 * button presses back to view-model methods. A dialog opens or closes only when that state
 * changes. While a delete is running, the delete dialogs block dismissal, disable both buttons and
 * show a spinner in the confirm button. Outside previews, the free-writing dialogs use a separate
 * activity-scoped RecentGeneratedViewModel, which is fed with the detail view model's pending
 * points.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.ui.components.EssayContentViewDialog
import com.ralrazo.aiwriter.ui.components.MaterialContentViewDialog
import com.ralrazo.aiwriter.ui.screens.recent.FreeWritingDialogs
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel
import kotlinx.coroutines.delay

/**
 * Every dialog is composed on each recomposition, and each one decides for itself whether to
 * appear, so their order here does not depend on which one is visible.
 */
@Composable
fun ArticleDetailDialogs(
    viewModel: ArticleDetailViewModel,
    onDismiss: () -> Unit = {},
) {
    DeleteConfirmDialog(viewModel)
    DeleteParagraphConfirmDialog(viewModel)
    RegenerateDialog(viewModel)
    ExtractPointsDialog(viewModel)
    DiagnoseConfirmDialog(viewModel)
    DiagnoseReportDialog(viewModel)
    ImportMaterialDialog(viewModel)
    ParagraphRegenerateDialog(viewModel)
    TextGenerateDialog(viewModel)
    ParagraphHistoryDialog(viewModel)
    ViewEssayDialog(viewModel)
    ViewMaterialDialog(viewModel)
    ExitParagraphEditDialog(viewModel)

    // In previews there is no real activity, so the ComponentActivity cast and the activity-scoped
    // view model below would fail; the free-writing part is therefore skipped there.
    if (!LocalInspectionMode.current) {
        val activity = LocalContext.current as ComponentActivity
        // Using the activity as the store owner gives the same RecentGeneratedViewModel instance
        // to anything else in this activity that requests it this way. When available, the
        // activity's default creation extras are passed to its factory.
        val freeWritingViewModel: RecentGeneratedViewModel = viewModel(
            viewModelStoreOwner = activity,
            extras = if (activity is HasDefaultViewModelProviderFactory) {
                activity.defaultViewModelCreationExtras
            } else {
                CreationExtras.Empty
            },
        )
        val pendingFreeWritingPoints = viewModel.pendingFreeWritingPoints
        // The effect restarts whenever the pending points value changes. If the value changes
        // again during the delay, the old run is cancelled before it opens or consumes anything.
        LaunchedEffect(pendingFreeWritingPoints) {
            if (pendingFreeWritingPoints == null) return@LaunchedEffect
            // 短暂延迟后再打开自由创作对话框
            delay(48)
            freeWritingViewModel.openFreeWritingDialog(pendingFreeWritingPoints)
            // The points are consumed only after they are handed to the free-writing view model,
            // so an effect cancelled during the delay leaves them pending.
            viewModel.consumePendingFreeWritingPoints()
        }
        FreeWritingDialogs(
            viewModel = freeWritingViewModel,
            onClose = onDismiss,
            onDiscard = viewModel::onFreeWritingSubmitted,
        )
    }
}

@Composable
private fun DeleteConfirmDialog(viewModel: ArticleDetailViewModel) {
    if (viewModel.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!viewModel.isDeleting) viewModel.dismissDeleteDialog() },
            title = { Text("确认删除") },
            text = {
                val title = viewModel.article?.displayTitle().orEmpty()
                val message = if (viewModel.versionList.size > 1) {
                    "确定要删除「$title」的当前版本吗？"
                } else {
                    "确定要删除「$title」吗？"
                }
                Text(message)
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmDelete() },
                    enabled = !viewModel.isDeleting,
                ) {
                    // While deleting, a 16dp spinner and an 8dp gap are placed before the label,
                    // and the button stays disabled.
                    if (viewModel.isDeleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDeleteDialog() },
                    enabled = !viewModel.isDeleting,
                ) { Text("取消") }
            },
        )
    }
}

@Composable
private fun DeleteParagraphConfirmDialog(viewModel: ArticleDetailViewModel) {
    if (viewModel.showDeleteParagraphDialog) {
        AlertDialog(
            onDismissRequest = { if (!viewModel.isDeletingParagraph) viewModel.dismissDeleteParagraphDialog() },
            title = { Text("确认删除") },
            text = {
                val paragraphPreview = viewModel.paragraphToDelete.let {
                    // Long paragraphs are shortened to their ends. For example, a 12-character
                    // "abcdefghijkl" becomes "abcde … hijkl", while text of 10 characters or fewer
                    // is shown whole.
                    if (it.length > 10) it.take(5) + " … " + it.takeLast(5) else it
                }
                Text("确定要删除段落「$paragraphPreview」吗？")
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmDeleteParagraph() },
                    enabled = !viewModel.isDeletingParagraph,
                ) {
                    if (viewModel.isDeletingParagraph) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDeleteParagraphDialog() },
                    enabled = !viewModel.isDeletingParagraph,
                ) { Text("取消") }
            },
        )
    }
}

@Composable
private fun ExitParagraphEditDialog(viewModel: ArticleDetailViewModel) {
    // The prompt appears only when the confirm flag is set and paragraph editing is still active.
    DiscardChangesConfirmDialog(
        visible = viewModel.showExitEditConfirmDialog && viewModel.isParagraphEditActive,
        onConfirm = { viewModel.discardExitEdit() },
        onDismiss = { viewModel.dismissExitEditConfirmDialog() },
    )
}

@Composable
private fun ViewEssayDialog(viewModel: ArticleDetailViewModel) {
    // The property is read once into a local so the null check smart-casts it; a view-model
    // property read twice would not.
    val viewingEssay = viewModel.viewingEssay
    if (viewModel.showViewEssayDialog && viewingEssay != null) {
        val es = viewingEssay
        EssayContentViewDialog(
            title = es.title,
            content = es.content,
            isLoading = viewModel.isFetchingEssayDetail,
            canCopy = es.isSave == 1,
            onDismiss = { viewModel.dismissViewEssayDialog() },
        )
    }
}

@Composable
private fun ViewMaterialDialog(viewModel: ArticleDetailViewModel) {
    // The null check does not smart-cast the view-model property, so the arguments below read it
    // again with safe calls and fall back to a default title and empty content.
    if (viewModel.showViewMaterialDialog && viewModel.viewingMaterial != null) {
        MaterialContentViewDialog(
            title = viewModel.viewingMaterial?.title ?: "引用资料内容",
            content = viewModel.viewingMaterial?.content ?: "",
            isLoading = viewModel.isFetchingMaterialDetail,
            onDismiss = { viewModel.dismissViewMaterialDialog() },
        )
    }
}
