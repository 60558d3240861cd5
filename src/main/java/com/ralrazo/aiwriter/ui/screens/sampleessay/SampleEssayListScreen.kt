/*
 * Shows the sample essays of one profile in a selectable list and hosts the dialogs for adding,
 * deleting and viewing essays and their extracted style. SampleEssayListScreen reads its state
 * from SampleEssayViewModel and uses keyed LaunchedEffects to act once on view-model signals
 * (errors, task ticks, scroll and navigation triggers) and then clear them.
 * SampleEssayListScreenContent picks a spinner, an empty message or the list, draws a fading
 * scrollbar, and starts refreshes from a pull or a long vertical drag. The add dialog is built
 * from AddEssayFormContent and SampleEssayHeaderRow, and the private helpers below forward clicks
 * and fetch results to the view model.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.draw.scale
import androidx.activity.compose.BackHandler
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.ui.components.InProgressStatusText
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.TimeUtils
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.ui.components.EssayContentViewDialog
import com.ralrazo.aiwriter.ui.components.HiddenWebPageFetcher
import com.ralrazo.aiwriter.ui.components.QuotaExhaustedDialog
import com.ralrazo.aiwriter.ui.components.isQuotaExhaustedMessage
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.filled.AttachFile
import com.ralrazo.aiwriter.ui.components.Link2Icon
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.widthIn
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.SettingsManager
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.ui.res.stringResource
import com.ralrazo.aiwriter.R
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SampleEssayListScreen(
    profileId: String, viewModel: SampleEssayViewModel, onBack: () -> Unit, onNavigateToArticles: () -> Unit = {}, onNavigateToArticlesByEssay: (essayId: String) -> Unit = {}, onUpgradeMembership: () -> Unit = {}
) {
    // Keyed on profileId, so init runs on first composition and again only when a different
    // profile id is passed; recomposing with the same id does not run it again.
    LaunchedEffect(profileId) { viewModel.init(profileId) }
    // Relaunches whenever the essays list changes by equality, and asks NotificationHelper to
    // cancel the notification for each essay id now in the list.
    LaunchedEffect(viewModel.essays) { viewModel.essays.forEach { NotificationHelper.cancelEssayNotification(it.id) } }
    val taskCompletionTick = AppRepository.taskCompletionTick
    // Seeded with the tick seen on first composition, so the launch on first composition finds no
    // increase and does not reload.
    var lastConsumedTaskTick by remember { mutableStateOf(taskCompletionTick) }
    // Only a strictly larger tick reloads. With 3 stored, a tick of 4 stores 4 and calls
    // reloadFromCache once, and a tick that stays the same or drops is ignored.
    LaunchedEffect(taskCompletionTick) { if (taskCompletionTick > lastConsumedTaskTick) { lastConsumedTaskTick = taskCompletionTick; viewModel.reloadFromCache() } }
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    // Runs when scrolling starts and when it stops. Only a scroll that starts while an essay is
    // focused clears the focus and the highlight, so a focused row loses its background as soon as
    // the list moves.
    LaunchedEffect(listState.isScrollInProgress) { if (listState.isScrollInProgress && viewModel.focusedId != null) { viewModel.clearFocusedId(); viewModel.clearHighlight() } }
    // The indicator's refreshing flag follows viewModel.isRefreshing, and the gesture itself only
    // asks the view model to refresh.
    val pullRefreshState = rememberPullRefreshState(viewModel.isRefreshing, onRefresh = { viewModel.pullToRefresh() })
    // Holds isCreating from the previous run of the effect below, so that effect can detect the
    // change from true to false.
    var wasCreating by remember { mutableStateOf(false) }
    val isCreatingNow = viewModel.isCreating
    // A create that finishes (true to false) with no errorMessage closes the add dialog and
    // empties its title and content. A failure leaves the dialog open with the typed text.
    // wasCreating is updated on every run, so the next change is compared against this one.
    LaunchedEffect(isCreatingNow) { if (wasCreating && !viewModel.isCreating && viewModel.errorMessage == null) { viewModel.dismissAddDialog(); viewModel.addTitle = ""; viewModel.addContent = "" }; wasCreating = viewModel.isCreating }
    val context = LocalContext.current
    var showQuotaExhaustedDialog by remember { mutableStateOf(false) }
    // Quota messages open the quota dialog and any other message becomes a toast. clearError then
    // resets the key to null, so the same message text arriving again relaunches this effect.
    LaunchedEffect(viewModel.errorMessage) { viewModel.errorMessage?.let { message -> if (isQuotaExhaustedMessage(message)) { showQuotaExhaustedDialog = true } else { ToastHelper.show(context, message) }; viewModel.clearError() } }
    // Each message is shown once as a toast and then cleared, so a repeat of the same text still
    // shows.
    LaunchedEffect(viewModel.selectionFullMessage) { viewModel.selectionFullMessage?.let { message -> ToastHelper.show(context, message); viewModel.clearSelectionFullMessage() } }

    // Only a change of the counter relaunches this effect. The initial 0 does nothing, and each
    // later positive value scrolls to the first item with animation.
    LaunchedEffect(viewModel.scrollToTopTrigger) { if (viewModel.scrollToTopTrigger > 0) { listState.animateScrollToItem(0) } }
    // Navigates once for each positive trigger value, then asks the view model to reset it, so a
    // later trigger is seen as a change again.
    LaunchedEffect(viewModel.navigateToArticlesTrigger) { if (viewModel.navigateToArticlesTrigger > 0) { onNavigateToArticles(); viewModel.resetNavigateToArticlesTrigger() } }
    // A non-null essay id navigates to that essay's articles. The trigger is then consumed, so the
    // same id can fire again later.
    LaunchedEffect(viewModel.navigateToArticlesByEssayTrigger) { viewModel.navigateToArticlesByEssayTrigger?.let { essayId -> onNavigateToArticlesByEssay(essayId); viewModel.consumeNavigateToArticlesByEssayTrigger() } }

    // Only the top and horizontal system-bar insets go to the content, because the bottom bar pads
    // itself with navigationBarsPadding.
    val essayInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

    // Swipe right to go back: the content follows the finger and back fires past the threshold.
    val density = LocalDensity.current
    // 120dp in pixels, for example 360px at density 3. The same value is the horizontal back-swipe
    // threshold and the vertical drag distance that starts a refresh in the content.
    val swipeThresholdPx = with(density) { 120.dp.toPx() }
    val dragOffsetPx = remember { mutableStateOf(0f) }
    // A duration of 0 while dragging makes the content track dragOffsetPx with no lag. When the
    // offset is set back to 0, the content slides home over 200 ms.
    val contentOffsetX = animateDpAsState(targetValue = with(density) { dragOffsetPx.value.toDp() }, animationSpec = tween(durationMillis = if (dragOffsetPx.value == 0f) 200 else 0))
    // Set to true when the content's vertical drag starts a refresh.
    val refreshIndicatorVisible = remember { mutableStateOf(false) }
    // Every system back press lands here. It is ignored while an essay is being created; otherwise
    // it closes the URL import bar first, before it leaves the screen.
    BackHandler { onBackPressed(viewModel, onBack) }

    Scaffold(
        topBar = { SampleEssayTopBar(onBack = onBack, model = viewModel) },
        bottomBar = { BatchGenerateOrHistoryButtons(model = viewModel, onAction = onNavigateToArticles) },
        contentWindowInsets = essayInsets
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) { SwipeBackDragHandler(viewModel, swipeThresholdPx, onBack, dragOffsetPx).handle(this) }) {
            SampleEssayListScreenContent(
                paddingValues = innerPadding,
                viewModel = viewModel,
                pullThreshold = swipeThresholdPx,
                onRefresh = { viewModel.pullToRefresh() },
                contentOffsetX = contentOffsetX,
                refreshIndicatorVisible = refreshIndicatorVisible,
                refreshState = pullRefreshState,
                lazyListState = listState,
                haptics = haptic,
                onItemClick = { EssayClickAction(it as SampleEssay, viewModel, onNavigateToArticlesByEssay).invoke() }
            )
        }
    }

    val fetchContext = LocalContext.current

    // File picker for txt / docx / pdf import
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        onFilePicked(viewModel, fetchContext, uri)
    }

    // Everything remembered inside this block is dropped when the dialog closes. The focus
    // requesters, the discard flag and the captured initial title and content therefore start
    // fresh each time the dialog opens.
    if (viewModel.showAddDialog) {
        val focusRequester = remember { FocusRequester() }
        // userType 0 gets 2500 and any other value gets 5000.
        val addUrlTaskCount = if (TokenManager.userType == 0) 2500 else 5000
        // Both values are captured when the dialog first composes, and later typing does not
        // update them.
        val currentTitle = remember(viewModel.showAddDialog) { viewModel.addTitle }
        val currentContent = remember(viewModel.showAddDialog) { viewModel.addContent }
        val showAddUrlDiscardConfirm = remember { mutableStateOf(false) }
        val urlFocusRequester = remember { FocusRequester() }
        // The 100 ms wait gives the animated URL bar time to compose and attach urlFocusRequester.
        // A throw from requestFocus, as when the requester is still unattached, is swallowed.
        LaunchedEffect(viewModel.showUrlImportBar) { if (viewModel.showUrlImportBar) { delay(100); try { urlFocusRequester.requestFocus() } catch (_: Throwable) { } } }

        // Taps outside do not dismiss the dialog. Back presses still go through the discard check.
        AlertDialog(
            onDismissRequest = { onAddDialogDismiss(viewModel, currentTitle, currentContent, showAddUrlDiscardConfirm) },
            properties = DialogProperties(dismissOnClickOutside = false),
            title = { SampleEssayHeaderRow(viewModel, filePickerLauncher) },
            text = { AddEssayFormContent(viewModel, fetchContext, focusRequester, addUrlTaskCount, urlFocusRequester) },
            confirmButton = { AddEssayConfirmButton(viewModel) },
            dismissButton = {
                TextButton(
                    onClick = { onAddDialogDismiss(viewModel, currentTitle, currentContent, showAddUrlDiscardConfirm) },
                    enabled = !viewModel.isCreating,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) { Text("取消") }
            }
        )

        // Confirming first hides this confirmation and then closes the add dialog. Cancelling only
        // hides the confirmation and keeps the add dialog and its text.
        DiscardChangesConfirmDialog(visible = showAddUrlDiscardConfirm.value, onConfirm = { setShowDiscardDialog(showAddUrlDiscardConfirm, false); viewModel.dismissAddDialog() }, onDismiss = { setShowDiscardDialog(showAddUrlDiscardConfirm, false) })

        val fetchRequest = viewModel.webFetchTask
        // Results from the hidden fetcher are passed on with their task id, so the view model can
        // tie each result to the fetch that started it. On success the page title is forwarded
        // along with the content.
        HiddenWebPageFetcher(task = fetchRequest, onSuccess = { taskId, title, content -> forwardWebPageExtracted(viewModel, taskId, title, content) }, onError = { taskId, error -> forwardWebPageFetchFailed(viewModel, taskId, error) })
    }
    // Both checks are needed, because the flag alone could show a dialog with no essay to delete.
    if (viewModel.showDeleteDialog && viewModel.essayToDeleteId != null) {
        AlertDialog(onDismissRequest = { closeDeleteDialog(viewModel) }, confirmButton = { DeleteConfirmButton(viewModel) }, dismissButton = { DeleteCancelButton(viewModel) }, title = { Text("删除范文") }, text = { DeleteEssayText(viewModel) })
    }
    if (viewModel.showViewEssayDialog) {
        // Copying is allowed only for essays whose isSave is 1. A null viewingEssay shows nothing,
        // even while the flag is set.
        viewModel.viewingEssay?.let { essay -> EssayContentViewDialog(title = essay.title, content = essay.content, isLoading = viewModel.isFetchingEssayDetail, canCopy = essay.isSave == 1, onDismiss = { closeViewEssayDialog(viewModel) }) }
    }
    if (viewModel.showViewStyleDialog) {
        // This is remembered inside the if, so the tab resets to the first one each time the
        // dialog opens.
        val viewStyleTab = remember { mutableStateOf(0) }
        // The title comes from viewStyleEssayTitle, and the body switches on the tab state
        // remembered above.
        AlertDialog(onDismissRequest = { closeViewStyleDialog(viewModel) }, confirmButton = { DismissViewStyleButton(viewModel) }, title = { Text(viewModel.viewStyleEssayTitle, style = MaterialTheme.typography.titleMedium) }, text = { SampleEssayViewStyleContent(viewModel, viewStyleTab) })
    }

    // Generate Article Dialogs
    GenerateArticleDialogs(viewModel = viewModel, onUpgradeMembership = onUpgradeMembership)

    // Unlocking first closes this dialog, then calls onUpgradeMembership.
    if (showQuotaExhaustedDialog) {
        QuotaExhaustedDialog(
            onConfirm = { showQuotaExhaustedDialog = false; onUpgradeMembership() },
            onDismiss = { showQuotaExhaustedDialog = false }
        )
    }
}

/**
 * Top bar with a back arrow, the screen title above the profile name, and an add button. The arrow
 * calls onBack directly, so it skips the isCreating and URL-bar checks that onBackPressed applies
 * to system back. The add button only asks the view model to show the add dialog.
 */
@Composable
private fun SampleEssayTopBar(onBack: () -> Unit, model: SampleEssayViewModel) {
    Surface(
        color = LocalAppColors.current.topBarBg
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp) // 保证可点击区域最小高度
                    .padding(start = 12.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    },
                    onClick = onBack,
                    modifier = Modifier.size(32.dp, 48.dp)
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "范文列表",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = model.profileName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(
                    content = {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    },
                    onClick = {
                        model.showAddEssayDialog()
                    },
                    modifier = Modifier.alpha(0.8f)
                )
            }
            HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
        }
    }
}

// Bottom bar of the sample essay list, with its generate button and the secondary button below it.
@Composable
private fun BatchGenerateOrHistoryButtons(model: SampleEssayViewModel, onAction: () -> Unit) {
    // With no essays this composable emits nothing, so the Scaffold lays out without a bottom bar.
    if (model.essays.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalAppColors.current.bottomBarBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The generate button stays disabled until at least one essay is selected. Its label
            // switches from the selection prompt to one that shows the count, so two selected
            // essays put 2 in the label.
            val enabled = model.selectedIds.isNotEmpty()
            OutlinedButton(
                onClick = { model.openGenerateDialog() },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (model.selectedIds.isEmpty()) "选择参照范文（最多3篇）" else "生成文章（参照${model.selectedIds.size}篇）"
                )
            }
            Spacer(modifier = Modifier.height(5.dp))
            // The history button is always enabled and calls onAction, which the screen wires to
            // onNavigateToArticles.
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                GenerationHistoryButtonContent()
            }
        }
    }
}

/**
 * Chooses between a spinner, an empty message and the essay list, and overlays the pull-refresh
 * indicator and a fading scrollbar. The horizontal offset from the back swipe moves the whole
 * area, and a vertical drag longer than pullThreshold also starts a refresh.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SampleEssayListScreenContent(
    paddingValues: PaddingValues,
    viewModel: SampleEssayViewModel,
    pullThreshold: Float,
    onRefresh: () -> Unit,
    contentOffsetX: State<Dp>,
    refreshIndicatorVisible: MutableState<Boolean>,
    refreshState: PullRefreshState,
    lazyListState: LazyListState,
    haptics: HapticFeedback,
    onItemClick: (Any) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset(x = contentOffsetX.value, y = 0.dp)
            .pointerInput(Unit) {
                // Reset when each drag starts, summed from deltaY during the drag and checked once
                // at the end. Downward movement adds and upward movement subtracts, so only a net
                // downward drag can qualify.
                var dragDistance = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragDistance = 0f },
                    onDragEnd = {
                        if (dragDistance > pullThreshold && !viewModel.isRefreshing) {
                            refreshIndicatorVisible.value = true
                            onRefresh()
                        }
                        dragDistance = 0f
                    },
                    onVerticalDrag = { _, deltaY ->
                        dragDistance += deltaY
                    }
                )
            }
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        val isLoading = viewModel.isLoading
        val essays = viewModel.essays

        when {
            // The spinner shows only for a load with no essays yet. A reload while essays are
            // already listed keeps the list on screen.
            isLoading && essays.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            essays.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pullRefresh(state = refreshState),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The vertical scroll makes the empty message scrollable content, so
                    // pullRefresh receives nested scroll events even though the message fits on
                    // screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无范文，点击右上角 + 新增",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    PullRefreshIndicator(
                        refreshing = viewModel.isRefreshing,
                        state = refreshState,
                        modifier = Modifier.align(Alignment.TopCenter)
                    )
                }
            }

            else -> {
                // Remembered only in the list branch, so switching to the empty or loading branch
                // drops it.
                val scrollbarVisible = remember { mutableStateOf(false) }
                val scrollbarAlpha = animateFloatAsState(
                    targetValue = if (scrollbarVisible.value) 1f else 0f,
                    animationSpec = tween(durationMillis = 300)
                )

                val currentFirstVisible = lazyListState.firstVisibleItemIndex
                val currentOffset = lazyListState.firstVisibleItemScrollOffset
                // Every change of first index or offset cancels the running effect and starts a
                // new one. The scrollbar therefore stays visible until 1.5 s after the last
                // movement and then fades out over 300 ms.
                LaunchedEffect(currentFirstVisible, currentOffset) {
                    scrollbarVisible.value = true
                    delay(1500)
                    scrollbarVisible.value = false
                }

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .pullRefresh(state = refreshState),
                        state = lazyListState
                    ) {
                        essayList(viewModel, haptics) { onItemClick(it) }
                    }

                    // Layout info is read during composition, so the scrollbar is redrawn as the
                    // visible items change.
                    val layoutInfo = lazyListState.layoutInfo
                    val visibleItems = layoutInfo.visibleItemsInfo
                    val totalCount = layoutInfo.totalItemsCount

                    // Thin scrollbar along the right edge, faded in while the list scrolls
                    if (visibleItems.isNotEmpty() && totalCount > 0) {
                        // The canvas is 3dp wide, spans the full height at the right edge, and
                        // takes its alpha from the fade animation.
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(3.dp)
                                .alpha(scrollbarAlpha.value)
                        ) {
                            drawThumb(visibleItems, lazyListState, totalCount)
                        }
                    }
                }
            }
        }

        // Drawn at top center over the content in every branch of the when.
        PullRefreshIndicator(
            refreshing = viewModel.isRefreshing,
            state = refreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}

// Helpers of the sample essay list screen:
// flag and offset state accessors, the essay list builder, the scrollbar drawing,
// and the click handlers for file picking, adding and navigation.

private fun getFlag(s: MutableState<Boolean>): Boolean = s.value
/**
 * A plain write to the state. dismissAddEssayHint, closeAddDialog, hideAddDialog,
 * hideDialogAndInvoke and hideDialog all go through it.
 */
private fun setFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Adds one row per essay, keyed by essay.id. Each row's remembered state (menu flag, press
 * positions) therefore follows its essay when the list reorders. Ids must be unique, because
 * LazyColumn rejects duplicate keys.
 */
private inline fun LazyListScope.essayList(
    model: SampleEssayViewModel,
    feedback: HapticFeedback,
    crossinline notifyOne: (SampleEssay) -> Unit
) {
    val list = model.essays
    items(
        key = { it.id },
        items = list
    ) { essay ->
        SampleEssayItem(model = model, essay = essay, haptics = feedback, onClick = { notifyOne(essay) })
    }
}

/**
 * Same read and write as getFlag and setFlag.
 */
private fun getFlag2(s: MutableState<Boolean>): Boolean = s.value
private fun setFlag2(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Read and write of an Offset state, in the same form as the Boolean helpers.
 */
private fun getOffset(s: MutableState<Offset>): Offset = s.value
private fun setOffset(s: MutableState<Offset>, v: Offset) {
    s.value = v
}

private fun getOffset2(s: MutableState<Offset>): Offset = s.value
private fun setOffset2(s: MutableState<Offset>, v: Offset) {
    s.value = v
}

/**
 * Sizes and places the thumb from item counts, not pixels. Take 20 items with 5 visible, first
 * index 4 and 30px scrolled into a 120px item: that is 4.25 items scrolled and progress 0.2125. On
 * an 800px canvas the thumb is 0.25 × 800 = 200px tall and starts at 0.2125 × 600 = 127.5px.
 */
private fun DrawScope.drawThumb(
    visibleItems: List<LazyListItemInfo>,
    listState: LazyListState,
    totalItemCount: Int,
) {
    val canvasHeight = this.size.height
    if (canvasHeight > 0f) {
        // At least 1, so a first item of size 0 cannot cause a division by zero below.
        val firstVisibleItemSize = visibleItems.first().size.coerceAtLeast(1)
        // Compute a position of a scrollbar
        val scrolledFraction = (listState.firstVisibleItemScrollOffset.toFloat() / firstVisibleItemSize).coerceIn(0f, 1f)
        val articlesScrolled = listState.firstVisibleItemIndex + scrolledFraction
        val total = totalItemCount.toFloat()
        val heightWithoutPaddings = canvasHeight
        val scrollProgress = (articlesScrolled / total).coerceIn(0f, 1f)
        // Compute the size of a scrollbar, the less articles available - the smaller the scrollbar
        val scrollScale = (visibleItems.size / total).coerceAtMost(1f)
        // Never shorter than 32px. With 3 of 300 items visible, 0.01 × 800 = 8px is raised to
        // 32px, which also shrinks the travel range to canvasHeight − 32.
        val scrollbarHeight = (scrollScale * heightWithoutPaddings).coerceAtLeast(32f)

        drawRoundRect(
            color = Color.Gray.copy(alpha = 0.4f),
            topLeft = Offset(0f, scrollProgress * (heightWithoutPaddings - scrollbarHeight)),
            size = Size(this.size.width, scrollbarHeight),
            cornerRadius = CornerRadius(2f, 2f),
        )
    }
}

/**
 * Only a non-null uri reaches the view model, together with the context it needs to read the file.
 */
private fun onFilePicked(model: SampleEssayViewModel, context: Context, uri: Uri?) {
    if (uri != null) {
        model.onFileSelected(context, uri)
    }
}

private fun getShowDiscardDialog(s: MutableState<Boolean>): Boolean = s.value
private fun setShowDiscardDialog(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

// Closes the add dialog right away when nothing was edited, otherwise asks first.
private fun onAddDialogDismiss(
    model: SampleEssayViewModel,
    initialTitle: String,
    initialContent: String,
    showDiscardDialog: MutableState<Boolean>
) {
    // Compares against the values captured when the dialog opened. Typing and then deleting back
    // to the same text counts as unchanged, and the dialog closes at once.
    if (model.addTitle == initialTitle && model.addContent == initialContent) {
        model.dismissAddDialog()
    } else {
        setShowDiscardDialog(showDiscardDialog, true)
    }
}

private fun onBackPressed(
    model: SampleEssayViewModel,
    onBack: () -> Unit
) {
    // While an essay is being created, back does nothing, so the system back cannot leave the
    // screen mid-request.
    if (!model.isCreating) {
        if (model.showUrlImportBar) {
            // Pressing "Back" first closes the URL import bar
            model.toggleUrlImportBar()
        } else {
            // Navigate back to previous screen
            onBack()
        }
    }
}

// Row of actions in the sample essay list: the title text, the file-pick button
// with its progress indicator, and the link-import button.
@Composable
private fun SampleEssayHeaderRow(
    model: SampleEssayViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "新增范文",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // Both buttons share this 30dp square and draw no ripple, because indication is null.
        val buttonSize = 30.dp
        // File picker; shows a spinner while a picked file is being parsed
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !model.isParsingFile,
                ) {
                    // Asks for plain text, Word .docx and PDF MIME types. The button is disabled
                    // while a picked file is being parsed, so a second pick cannot start during
                    // parsing.
                    launcher.launch(
                        arrayOf(
                            "text/plain",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/pdf",
                        )
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            if (model.isParsingFile) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    Icons.Default.AttachFile,
                    contentDescription = "选择文件",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                )
            }
        }
        Spacer(Modifier.width(5.dp))
        // Toggles the bar for importing an essay from a link
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !model.isFetchingUrl,
                ) {
                    // Disabled while a URL fetch runs; otherwise it shows or hides the link bar
                    // above the title field.
                    model.toggleUrlImportBar()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Link2Icon,
                contentDescription = "通过链接导入",
                modifier = Modifier.size(18.dp).alpha(0.7f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 添加范文表单内容。
 */
@Composable
private fun AddEssayFormContent(
    model: SampleEssayViewModel,
    context: Context,
    titleFocusRequester: FocusRequester,
    contentMaxLength: Int,
    urlImportFocusRequester: FocusRequester,
) {
    // 「添加范文」首次提示：关闭状态由 SettingsManager.addEssayHintDismissed 持久化，关闭后不再显示。
    var showAddHint by remember {
        // Read once when the form first composes. Dismissing the hint writes the flag to
        // SettingsManager, so later openings start with the hint hidden.
        mutableStateOf(!SettingsManager.addEssayHintDismissed)
    }

    // Starting from the current trigger value means the launch run on first composition matches it
    // and shows nothing. Only a change made while this form is shown shows the usage notice.
    val lastUrlImportTrigger = remember { mutableStateOf(model.urlImportNoticeTrigger) }
    LaunchedEffect(model.urlImportNoticeTrigger) {
        showUsageNoticeIfTriggered(model, context, lastUrlImportTrigger)
    }

    Box {
        // The 432dp minimum width lets the dialog grow wider than its default, and the column
        // scrolls when the fields don't fit.
        Column(
            modifier = Modifier
                .widthIn(min = 432.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // URL 导入栏
            AnimatedVisibility(visible = model.showUrlImportBar) {
                urlImportRow(model, urlImportFocusRequester)
            }

            // Every edit goes through setAddTitleFromPaste, which truncates input that is too
            // long. The error state therefore shows only if addTitle was made longer by some other
            // means.
            OutlinedTextField(
                value = model.addTitle,
                onValueChange = { setAddTitleFromPaste(model, context, it) },
                label = { Text("文章标题（选填）") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(titleFocusRequester),
                singleLine = true,
                isError = model.addTitle.length > AppConstants.MAX_TITLE_LENGTH,
                supportingText = {
                    Text("${model.addTitle.length}/80")
                },
                colors = dialogTextFieldColors(),
            )

            // Shown only after a file has been picked and its name stored in the view model.
            if (model.selectedFileName != null) {
                Text(
                    text = "已选择: ${model.selectedFileName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 4.dp),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // The limit passed here is addUrlTaskCount from the screen, and the counter below
            // shows it as the denominator. The overlay draws AddEssayEmptyHint, which renders only
            // while the content is empty.
            FullscreenableTextField(
                value = model.addContent,
                onValueChange = { model.addContent = it },
                label = "范文内容（必填）",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(284.dp),
                maxChars = contentMaxLength,
                maxLines = 13,
                textStyle = MaterialTheme.typography.bodyMedium,
                colors = dialogTextFieldColors(),
                supportingText = {
                    Text("${model.addContent.length}/$contentMaxLength")
                },
                overlayContent = {
                    AddEssayEmptyHint(model, this)
                }
            )

            Spacer(modifier = Modifier.height(4.dp))

            // ───── 留存文章内容 开关 ────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { model.addSaveAfterExtract = !model.addSaveAfterExtract },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row click and the checkbox both change addSaveAfterExtract, so tapping the
                // label toggles it too.
                Checkbox(
                    checked = model.addSaveAfterExtract,
                    onCheckedChange = { model.addSaveAfterExtract = it },
                    modifier = Modifier.size(24.dp).scale(0.75f),
                )
                Text(
                    text = "提取文风后留存范文内容，方便查看",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "说明: 是否留存内容不影响生成文章效果",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                modifier = Modifier.padding(start = 24.dp),
            )
        }

        // 「新增喜欢的范文」浮动提示，固定在左上角
        FloatingHintBar(
            visible = showAddHint,
            text = "新增喜欢的范文，用于文风参照",
            onDismiss = {
                showAddHint = false
                SettingsManager.addEssayHintDismissed = true
            },
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}

/**
 * Hint shown inside the add-essay text field while it is still empty:
 * paste text, import a file, or import from a web link.
 */
@Composable
fun AddEssayEmptyHint(model: SampleEssayViewModel, scope: BoxScope) {
    // Lists three ways to fill the field: pasting, the attach-file button and the link-import
    // button, using the same two icons as the header row. It renders nothing once any content has
    // been typed.
    if (model.addContent.isEmpty()) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(start = 16.dp, top = 55.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "1.可文本粘贴",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "2.可点击",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.AttachFile,
                    contentDescription = "选择文件",
                    modifier = Modifier.size(12.dp),
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
                androidx.compose.material3.Text(
                    text = "导入文件",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "3.可使用",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
                androidx.compose.material3.Icon(
                    imageVector = Link2Icon,
                    contentDescription = "网页链接导入",
                    modifier = Modifier
                        .size(12.dp)
                        .alpha(0.6f),
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                )
                androidx.compose.material3.Text(
                    text = "输入网页链接导入",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The same flip as the checkbox row's click handler in AddEssayFormContent.
 */
fun toggleAddSaveAfterExtract(model: SampleEssayViewModel) {
    model.addSaveAfterExtract = !model.addSaveAfterExtract
}

fun setAddSaveAfterExtract(model: SampleEssayViewModel, checked: Boolean) {
    model.addSaveAfterExtract = checked
}

// Hides the hint and remembers that the user dismissed it.
fun dismissAddEssayHint(state: MutableState<Boolean>) {
    setFlag(state, false)
    com.ralrazo.aiwriter.util.SettingsManager.addEssayHintDismissed = true
}

@Composable
fun AddEssayConfirmButton(model: SampleEssayViewModel) {
    // Enabled only when no create is running and the content has non-blank text; the title may
    // stay empty. On success, the isCreating effect in SampleEssayListScreen closes the dialog.
    TextButton(
        onClick = { model.addEssay() },
        enabled = !model.isCreating && model.addContent.isNotBlank(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        AddEssayConfirmLabel(model)
    }
}

@Composable
private fun AddEssayConfirmLabel(model: SampleEssayViewModel) {
    // While an essay is being created, a small spinner sits before the label inside the same
    // button.
    if (model.isCreating) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(6.dp))
    }
    Text("确定")
}

@Composable
private fun AddEssaySaveButton(model: SampleEssayViewModel, onSaved: () -> Unit) {
    // Enabled whenever no create is running, whatever the content; the click goes straight to
    // onSaved.
    TextButton(
        onClick = onSaved,
        enabled = !model.isCreating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) { AddEssayConfirmLabel(model) }
}

/**
 * Clears the caller's flag first and then tells the view model, so both end up treating the dialog
 * as closed.
 */
private fun closeAddDialog(
    model: SampleEssayViewModel,
    showAddDialog: MutableState<Boolean>,
) {
    setFlag(showAddDialog, false)
    model.dismissAddDialog()
}

private fun hideAddDialog(showAddDialog: MutableState<Boolean>) {
    setFlag(showAddDialog, false)
}

private fun forwardWebPageExtracted(
    model: SampleEssayViewModel,
    id: Long,
    title: String,
    text: String,
) {
    model.onWebPageExtracted(id, title, text)
}

private fun forwardWebPageFetchFailed(
    model: SampleEssayViewModel,
    id: Long,
    msg: String,
) {
    model.onWebPageFetchFailed(id, msg)
}

/**
 * An outside tap or back press on the delete dialog ends up here, as the cancel button does
 * through cancelEssayDelete.
 */
private fun closeDeleteDialog(model: SampleEssayViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun DeleteEssayText(model: SampleEssayViewModel) {
    Text("确定要删除范文「${model.essayToDeleteTitle}」吗？")
}

private fun confirmEssayDelete(model: SampleEssayViewModel) {
    model.confirmDelete()
}

@Composable
private fun DeleteConfirmLabel(model: SampleEssayViewModel) {
    // The spinner shows while the delete runs, and both delete-dialog buttons are disabled for
    // that time.
    if (model.isDeleting) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text("删除", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun DeleteConfirmButton(model: SampleEssayViewModel) {
    TextButton(
        onClick = { confirmEssayDelete(model) },
        enabled = !model.isDeleting
    ) { DeleteConfirmLabel(model) }
}

private fun cancelEssayDelete(model: SampleEssayViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun DeleteCancelButton(model: SampleEssayViewModel) {
    TextButton(
        onClick = { cancelEssayDelete(model) },
        enabled = !model.isDeleting
    ) { Text("取消") }
}

private fun closeViewEssayDialog(model: SampleEssayViewModel) {
    model.dismissViewEssayDialog()
}

/**
 * Plain read and write of the tab index state.
 */
private fun readTab(tab: MutableState<Int>): Int = tab.value

private fun writeTab(tab: MutableState<Int>, value: Int) {
    tab.value = value
}

private fun closeViewStyleDialog(model: SampleEssayViewModel) {
    model.dismissViewStyleDialog()
}

// Content of the sample essay list screen: the style tabs, the scrollable style body and
// the character count.
@Composable
private fun SampleEssayViewStyleContent(model: SampleEssayViewModel, state: MutableState<Int>) {
    // Tab index 0 picks rule, 1 picks spec, and any other index falls to cot in viewStyleData.
    val tabs = listOf("文理", "规约", "思维")

    Column(modifier = Modifier.widthIn(min = 432.dp)) {
        TabRow(
            selectedTabIndex = state.value,
            containerColor = Color.Transparent,
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = state.value == index,
                    onClick = { state.value = index },
                    text = { Text(title) },
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        val content =
            when (state.value) {
                0 -> model.viewStyleData?.rule
                1 -> model.viewStyleData?.spec
                else -> model.viewStyleData?.cot
            }

        // Content area, scrollable with a limited height
        Column(
            modifier =
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            // The branches are checked in order: loading, error, done 0 (still extracting), done
            // −2 (failed), then content. A failed extraction therefore shows its failure text even
            // if some content exists.
            when {
                model.isFetchingStyle -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                model.viewStyleError != null -> {
                    Text(
                        text = model.viewStyleError ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                model.viewStyleData?.done == 0 -> {
                    InProgressStatusText("文风提取中，请稍后刷新查看")
                }

                model.viewStyleData?.done == -2 -> {
                    Text(
                        text = "文风提取失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // After this check, content is smart-cast to a non-null String for the Text below.
                !content.isNullOrBlank() -> {
                    Text(
                        text = content,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                else -> {
                    Text(
                        text = "暂无内容",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Counts the selected tab's text even while a loading, error or status branch is shown; a
        // null text counts as 0.
        Text(
            text = "${content?.length ?: 0}字",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Three tabs labelled from string resources, each writing its own index, 0, 1 or 2, into
 * selectedTab.
 */
@Composable
private fun SampleEssayTabs(selectedTab: MutableState<Int>) {
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text(stringResource(R.string.sample_essay_tab_lite)) },
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { Text(stringResource(R.string.sample_essay_tab_compact)) },
    )
    Tab(
        selected = selectedTab.value == 2,
        onClick = { selectedTab.value = 2 },
        text = { Text(stringResource(R.string.sample_essay_tab_short_story)) },
    )
}

@Composable
private fun DismissViewStyleButton(
    viewModel: SampleEssayViewModel,
) {
    // Dismisses through a function reference, with the same effect as closeViewStyleDialog.
    TextButton(
        onClick = viewModel::dismissViewStyleDialog,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) {
        Text(
            text = stringResource(R.string.dlg_label_close),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The flag is cleared before onClick runs, so the dialog is already hidden if the callback
 * navigates away or throws.
 */
private fun hideDialogAndInvoke(onClick: () -> Unit, state: MutableState<Boolean>) {
    setFlag(state, false)
    onClick()
}

private fun hideDialog(state: MutableState<Boolean>) {
    setFlag(state, false)
}

/**
 * Returns the Dp's raw value, not a pixel count.
 */
private fun readDpValue(state: androidx.compose.runtime.State<Dp>): Float = state.value.value
private fun readFloatValue(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readIntState(state: MutableState<Int>): Int = state.value
private fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** URL 导入 row */
@Composable
private fun AnimatedVisibilityScope.urlImportRow(
    model: SampleEssayViewModel,
    addUrlInputFocusRequester: FocusRequester
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled while a fetch runs; each keystroke writes urlImportInput directly.
        OutlinedTextField(
            value = model.urlImportInput,
            onValueChange = { model.urlImportInput = it },
            modifier = Modifier.weight(1f).focusRequester(addUrlInputFocusRequester),
            enabled = !model.isFetchingUrl,
            label = { Text("网页链接") },
            placeholder = { Text("输入网页链接", fontSize = 13.sp) },
            singleLine = true,
            colors = dialogTextFieldColors()
        )
        Spacer(Modifier.width(8.dp))
        // The fetch button needs a non-blank link and no fetch in progress. During a fetch, a
        // spinner replaces the label in the same 64 by 56dp slot.
        TextButton(
            onClick = { model.fetchFromUrl() },
            modifier = Modifier.width(64.dp).height(56.dp),
            enabled = !model.isFetchingUrl && model.urlImportInput.isNotBlank(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
        ) {
            if (model.isFetchingUrl) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp).offset(y = 4.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text("获取", modifier = Modifier.offset(y = 4.dp), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

@Composable
private fun addTitleCounter(model: SampleEssayViewModel) {
    Text("${model.addTitle.length}/80")
}

/** Sets the title, truncating input longer than 80 characters and showing a toast. */
private fun setAddTitleFromPaste(model: SampleEssayViewModel, context: Context, pasted: String) {
    // Input up to the limit is stored as it is. Longer input, whether typed or pasted, keeps only
    // its first MAX_TITLE_LENGTH characters and shows a toast each time.
    if (pasted.length <= AppConstants.MAX_TITLE_LENGTH) {
        model.addTitle = pasted
    } else {
        model.addTitle = pasted.take(AppConstants.MAX_TITLE_LENGTH)
        ToastHelper.show(context, "粘贴内容已超出最大限制，已自动截断")
    }
}

@Suppress("unused")
private fun setAddContent(model: SampleEssayViewModel, it: String) {
    model.addContent = it
}

/** 范文内容 counter + 升级会员 hint footer. */
@Composable
private fun addContentFooter(model: SampleEssayViewModel, contentMax: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text("${model.addContent.length}/$contentMax")
        // The upgrade hint shows only for userType 0, the same case that gets the smaller content
        // limit on the screen.
        if (TokenManager.userType == 0) {
            Text(
                "升级会员支持5000字范文",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                modifier = Modifier.offset(x = 16.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// ---- written: the essay row and the history button label, which no piece holds ----

/** 范文列表项：勾选框、标题与时间、提取状态；长按弹出菜单（SampleEssayDropdownMenuContent）。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SampleEssayItem(
    model: SampleEssayViewModel,
    essay: SampleEssay,
    haptics: HapticFeedback,
    onClick: () -> Unit
) {
    // done −2 marks a failed extraction. done 0, or being the row named by recomputingId, marks it
    // in progress. In progress wins when both hold, because it is checked first below.
    val isFailed = essay.done == -2
    val isInProgress = essay.done == 0 || model.recomputingId == essay.id
    // Row state that stays with the essay through the item key: whether the menu is open, where
    // the press landed, and the offset the menu is drawn at.
    val showRecomputeMenu = remember { mutableStateOf(false) }
    val pressPosition = remember { mutableStateOf(Offset.Zero) }
    val pressOffset = remember { mutableStateOf(Offset.Zero) }
    HorizontalDivider(thickness = 0.3.dp, color = LocalAppColors.current.topBarDivider)
    Box(contentAlignment = Alignment.TopStart) {
        // The focused row gets the selected background. pointerInput is keyed on essay.id, so the
        // press watcher restarts only when the row shows another essay, and the long-press action
        // receives the recorded positions and the menu flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (model.focusedId == essay.id) Modifier.background(LocalAppColors.current.listItemSelectedBg) else Modifier)
                .pointerInput(essay.id) { PressPositionAwaiter(pressPosition).await(this) }
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = LongPressAction(isInProgress, haptics, model, essay, pressPosition, pressOffset, showRecomputeMenu)
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checked state is read from isSelected on each composition. Changes go through
            // ToggleSelectionAction, and the Boolean the checkbox passes is ignored.
            Checkbox(
                checked = model.isSelected(essay.id),
                onCheckedChange = { ToggleSelectionAction(model, essay).invoke() },
                modifier = Modifier.size(24.dp).scale(0.75f)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                TitleWithTimeRow(
                    title = essay.title,
                    timeText = TimeUtils.formatSmartTime(essay.mtime),
                    titleStyle = MaterialTheme.typography.bodyMedium
                )
                if (isInProgress) {
                    InProgressStatusText("文风提取中...")
                } else if (isFailed) {
                    Text(
                        text = "文风提取失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // 浮层菜单，按记录的触点位置定位
        Box(modifier = Modifier.offset(PressOffsetProvider(pressOffset)).size(0.dp)) {
            // Rebuilt only when the model, the essay or either status flag changes, so the menu
            // entries match the row's current status.
            val menuContent = remember(model, essay, isFailed, isInProgress) { SampleEssayDropdownMenuContent(isFailed, model, essay, isInProgress, showRecomputeMenu) }
            // Dismissing the menu runs HideRecomputeMenuAction with the same flag that opens it.
            DropdownMenu(
                expanded = showRecomputeMenu.value,
                onDismissRequest = HideRecomputeMenuAction(showRecomputeMenu),
                containerColor = LocalAppColors.current.menuBg,
                tonalElevation = 0.dp
            ) {
                // The remembered content is called with this menu's scope and the current
                // composer, so it composes as the menu's children.
                menuContent.invoke(this, currentComposer, 0)
            }
        }
    }
}

/**
 * Icon and label of the history button, laid out inside the OutlinedButton's row.
 */
@Composable
private fun GenerationHistoryButtonContent() {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "生成记录")
}
