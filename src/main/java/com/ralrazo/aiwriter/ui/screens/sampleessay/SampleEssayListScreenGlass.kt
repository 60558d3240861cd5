/*
 * Shows a profile's sample essays as cards in a pull-to-refresh list with glass-styled top and
 * bottom bars, and hosts the add, archive, view and style dialogs. Effects at the top act once on
 * view-model values (errors, scroll and navigation triggers, task ticks) and then clear them.
 * Mouse-wheel scrolling at the top of the list becomes a downward offset of the list. The add
 * dialog writes straight to view-model setters; closing it either resets every add field or asks
 * for confirmation first, and the hidden fetcher returns fetched pages by task id.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SampleEssayListScreen(
    profileId: String, viewModel: SampleEssayViewModel, onBack: () -> Unit, onNavigateToArticles: () -> Unit = {}, onNavigateToArticlesByEssay: (essayId: String) -> Unit = {}, onUpgradeMembership: () -> Unit = {}
) {
    // Keyed on profileId, so init runs on first composition and again only for a different id.
    LaunchedEffect(profileId) { viewModel.init(profileId) }
    LaunchedEffect(viewModel.essays) { viewModel.essays.forEach { NotificationHelper.cancelEssayNotification(it.id) } }
    val taskCompletionTick = AppRepository.taskCompletionTick
    // Starts at the tick seen on first composition, so only a later, larger tick reloads from
    // cache. With 5 stored, a tick of 6 reloads and stores 6.
    var lastConsumedTaskTick by remember { mutableStateOf(taskCompletionTick) }
    LaunchedEffect(taskCompletionTick) { if (taskCompletionTick > lastConsumedTaskTick) { lastConsumedTaskTick = taskCompletionTick; viewModel.reloadFromCache() } }
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    // Starting a scroll while an essay is focused clears both the focus and the highlight.
    LaunchedEffect(listState.isScrollInProgress) { if (listState.isScrollInProgress && viewModel.focusedId != null) { viewModel.clearFocusedId(); viewModel.clearHighlight() } }
    // The gesture calls viewModel.refresh(), and the indicator shows refreshing while isRefreshing
    // is true.
    val pullRefreshState = rememberPullRefreshState(viewModel.isRefreshing) { viewModel.refresh() }
    var wasCreating by remember { mutableStateOf(false) }
    val isCreatingNow = viewModel.isCreating
    // When isCreating changes from true to false with no error, the add dialog closes and its
    // title and content are emptied through the setters. wasCreating is updated on every run.
    LaunchedEffect(isCreatingNow) { if (wasCreating && !viewModel.isCreating && viewModel.errorMessage == null) { viewModel.dismissAddDialog(); viewModel.setAddTitle(""); viewModel.setAddContent("") }; wasCreating = viewModel.isCreating }
    val context = LocalContext.current
    var showQuotaExhaustedDialog by remember { mutableStateOf(false) }
    // Quota messages open the quota dialog and others become a toast. Clearing the error lets the
    // same text trigger this effect again.
    LaunchedEffect(viewModel.errorMessage) { viewModel.errorMessage?.let { message -> if (isQuotaExhaustedMessage(message)) { showQuotaExhaustedDialog = true } else { ToastHelper.show(context, message) }; viewModel.clearError() } }
    LaunchedEffect(viewModel.selectionFullMessage) { viewModel.selectionFullMessage?.let { message -> ToastHelper.show(context, message); viewModel.clearSelectionFullMessage() } }

    LaunchedEffect(viewModel.scrollToTopTrigger) { if (viewModel.scrollToTopTrigger > 0) { listState.animateScrollToItem(0) } }
    // Each trigger acts only when its value changes. The navigation triggers are reset or consumed
    // after navigating, so a repeated value is seen again.
    LaunchedEffect(viewModel.navigateToArticlesTrigger) { if (viewModel.navigateToArticlesTrigger > 0) { onNavigateToArticles(); viewModel.resetNavigateToArticlesTrigger() } }
    LaunchedEffect(viewModel.navigateToArticlesByEssayTrigger) { viewModel.navigateToArticlesByEssayTrigger?.let { essayId -> onNavigateToArticlesByEssay(essayId); viewModel.consumeNavigateToArticlesByEssayTrigger() } }

    val density = LocalDensity.current
    // Pixel offset built up from wheel scrolling at the top of the list. The handler below caps it
    // at 200 and keeps it at or above 0.
    var pullDragDistance by remember { mutableStateOf(0f) }
    val fabVisibilityDistance = with(density) { 120.dp.toPx() }
    // Springs back with a short animation once the drag is released, follows the finger otherwise
    val animatedPullOffset by animateDpAsState(targetValue = with(density) { pullDragDistance.toDp() }, animationSpec = tween(durationMillis = if (pullDragDistance == 0f) 200 else 0))

    val essayInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

    // The subtitle shows selectedStyleIndex and selectedStyleWordCount. The bottom bar's action
    // navigates to articles and then resets the navigation trigger.
    Scaffold(
        topBar = { GlassTopAppBar(title = "Select Sample Essay", onBack = onBack, subtitle = "Style ${viewModel.selectedStyleIndex} · ${viewModel.selectedStyleWordCount} words") },
        bottomBar = { GlassBottomBar(selectionCount = viewModel.selectedIds.size, actionLabel = "Select Sample Essay", onAction = { onNavigateToArticles(); viewModel.resetNavigateToArticlesTrigger() }) },
        contentWindowInsets = essayInsets
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Checked in order: an invalid content type wins over loading, and loading hides the
            // list even when essays are already present.
            when {
                !viewModel.hasValidContentType -> {
                    InvalidContentTypeState(onBack = onBack, modifier = Modifier.fillMaxSize())
                }
                viewModel.isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                viewModel.essays.isEmpty() -> {
                    EmptyState(modifier = Modifier.fillMaxSize(), title = "No sample essays yet", entityName = "Sample Essay")
                }
                else -> {
                    // Zero padding, so the bottom padding applied below is 0dp.
                    val pullRefreshContentPadding = PaddingValues(0.dp)
                    PullRefreshBox(
                        state = pullRefreshState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = pullRefreshContentPadding.calculateBottomPadding())
                            .pointerInput(Unit) {
                                // Reads events in the Initial pass, before the list sees them, and
                                // never consumes them, so the list still scrolls as usual. Only
                                // Scroll events change anything.
                                awaitPointerEventScope {
                                    while (true) {
                                        val event = awaitPointerEvent(PointerEventPass.Initial)
                                        when (event.type) {
                                            PointerEventType.Scroll -> {
                                                // Only the vertical wheel delta of the first pointer
                                                // change is used.
                                                val scrollDelta = event.changes.first().scrollDelta.y

                                                // A positive delta while the list cannot scroll back
                                                // any further adds half of it: a delta of 30 adds
                                                // 15, and the total stops at 200.
                                                if (scrollDelta > 0 && !listState.canScrollBackward) {
                                                    pullDragDistance += scrollDelta / 2
                                                    pullDragDistance = pullDragDistance.coerceAtMost(200f)
                                                }

                                                // A negative delta shrinks the offset at the same
                                                // half rate and stops at 0. An offset of 15 with a
                                                // delta of −40 goes to 0, not −5.
                                                if (scrollDelta < 0 && pullDragDistance > 0) {
                                                    pullDragDistance += scrollDelta / 2
                                                    pullDragDistance = pullDragDistance.coerceAtLeast(0f)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    ) {
                        // The column is offset, not the list content, so the whole list, first
                        // card included, moves down with the animated value.
                        Column(modifier = Modifier.fillMaxSize().offset(y = animatedPullOffset)) {
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(top = 0.dp, bottom = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Cards are keyed by essay id. Tapping a card toggles its
                                // selection, while a long press gives haptic feedback and marks
                                // the card focused.
                                sampleEssayItems(
                                    items = viewModel.essays,
                                    key = { it.id }
                                ) { essay ->
                                    SampleEssayCard(
                                        essay = essay,
                                        isUploadedFile = viewModel.isUploadedFileStyle(essay),
                                        selectedIds = viewModel.selectedIds,
                                        focusedId = viewModel.focusedId,
                                        dropHintId = viewModel.dropHintId,
                                        onClick = { tapped -> viewModel.toggleSelection(tapped.id) },
                                        onLongClick = { longPressed ->
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            viewModel.setFocusedId(longPressed.id)
                                        },
                                        onEdit = { /* Edit entry point */ },
                                        onDelete = { viewModel.setEssayToDelete(it.id) },
                                        onViewDetail = { viewModel.loadEssayDetail(it.id) },
                                        onDragEnd = { draggedId, insertBefore -> viewModel.onDrop(draggedId, insertBefore) },
                                        onSelectAll = { viewModel.selectAll(it.id) },
                                        onSelectNone = { viewModel.selectNone(it.id) },
                                        onClearFocus = { viewModel.clearFocusedId(); viewModel.clearHighlight() },
                                        onGenerateArticle = { viewModel.setGenerateArticleEssay(it) },
                                        onNavigateToArticles = { onNavigateToArticlesByEssay(it.id) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Context used by the file picker callback, the clipboard paste and the URL fetch in the add
    // dialog.
    val fetchContext = LocalContext.current

    // File picker for txt import
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { viewModel.readTxtFile(fetchContext, it) }
    }

    // Every state remembered in this block is dropped when the dialog closes.
    if (viewModel.showAddDialog) {
        val focusRequester = remember { FocusRequester() }
        // Passed as countTasks to the progress section: 2500 for userType 0 and 5000 for any other
        // value.
        val addUrlTaskCount = if (TokenManager.userType == 0) 2500 else 5000
        // Both values are read on each composition, so they follow typing. attemptDiscard decides
        // from the live fields.
        val currentTitle = viewModel.addTitle
        val currentContent = viewModel.addContent
        var showAddUrlDiscardConfirm by remember { mutableStateOf(false) }
        val urlFocusRequester = remember { FocusRequester() }
        // Focusing waits 100 ms so the URL bar can compose, and a throw from requestFocus is
        // ignored.
        LaunchedEffect(viewModel.showUrlImportBar) { if (viewModel.showUrlImportBar) { delay(100); try { urlFocusRequester.requestFocus() } catch (_: Throwable) { } } }

        // If the current title and content are both blank, the dialog closes and every add field
        // is reset at once. Otherwise a confirmation is shown first. The trailing Unit makes this
        // lambda return Unit.
        val attemptDiscard = { val hasContent = currentTitle.isNotBlank() || currentContent.isNotBlank(); if (hasContent) { showAddUrlDiscardConfirm = true } else { viewModel.dismissAddDialog(); viewModel.setAddTitle(""); viewModel.setAddContent(""); viewModel.setAddUrlText(""); viewModel.setAddUrlValid(false); viewModel.setShowUrlImportBar(false); showAddUrlDiscardConfirm = false }; Unit }

        // Taps outside are ignored; back presses and the cancel button both go through
        // attemptDiscard.
        AlertDialog(
            onDismissRequest = { attemptDiscard() },
            properties = DialogProperties(dismissOnClickOutside = false),
            title = {
                val launchNotesPicker = { filePickerLauncher.launch(arrayOf("text/plain")); Unit }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Add New Sample Essay",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Folded menu: URL + TXT file
                    GlassMenuButton(
                        items = listOf(
                            Triple(Icons.Filled.Language, "Import from URL") { viewModel.setShowUrlImportBar(true) },
                            Triple(Icons.Filled.Description, "Import TXT") { launchNotesPicker() }
                        ),
                        modifier = Modifier.size(48.dp).clipToBounds()
                    )
                    // The menu's URL entry and this download button both open the URL bar. Only
                    // the menu offers the TXT picker, which asks for text/plain.
                    IconButton(
                        onClick = { viewModel.setShowUrlImportBar(true) },
                        modifier = Modifier.size(48.dp).clipToBounds()
                    ) {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = "Import",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            },
            confirmButton = { GlassConfirmButton(onClick = { val title = viewModel.addTitle.trim(); val content = viewModel.addContent.trim(); if (title.isNotEmpty() && content.isNotEmpty()) { viewModel.createEssay(title, content) } }, modifier = Modifier.semantics { contentDescription = "Create new sample essay" }) }, dismissButton = { GlassCancelButton(onClick = { attemptDiscard() }, modifier = Modifier.semantics { contentDescription = "Discard changes" }) },
            text = {
                Card(
                    shape = CustomShapes.Card,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    modifier = Modifier.fillMaxWidth().fillMaxHeight()
                ) {
                    Row(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            // Auto-return focus to title after task completes
                            val bounceTaskCompletionTick = AppRepository.taskCompletionTick
                            // Runs when the task tick or the URL field's focus changes. With a
                            // tick above 0 and the URL field unfocused, it waits 200 ms in two
                            // steps and moves focus to the title, ignoring a throw if the
                            // requester is not attached.
                            LaunchedEffect(bounceTaskCompletionTick, viewModel.isUrlTextFieldFocused) {
                                if (bounceTaskCompletionTick > 0 && !viewModel.isUrlTextFieldFocused) {
                                    delay(100)
                                    delay(100)
                                    try { focusRequester.requestFocus() } catch (_: Throwable) { }
                                }
                            }
                            // URL Import Bar — shown when user taps the Download button
                            UrlImportBar(
                                isVisible = viewModel.showUrlImportBar,
                                urlText = viewModel.addUrlText,
                                onUrlTextChange = { viewModel.setAddUrlText(it) },
                                isUrlValid = viewModel.isAddUrlValid,
                                onUrlValidChange = { viewModel.setAddUrlValid(it) },
                                isUrlTextFieldFocused = viewModel.isUrlTextFieldFocused,
                                onUrlTextFieldFocusChange = { viewModel.setIsUrlTextFieldFocused(it) },
                                urlInputFocusRequester = urlFocusRequester,
                                onPaste = {
                                    if (AppConfig.isDemoMode) {
                                        // In demo mode, paste loads the demo essay instead of
                                        // reading the clipboard.
                                        viewModel.loadSampleEssayFromDemo()
                                    } else {
                                        try {
                                            val cbManager = fetchContext.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                                            // Only the first clip item is read and trimmed. Blank
                                            // or missing text leaves the URL field as it was, and
                                            // the exception from a clip with no items is caught
                                            // below.
                                            val clipText = cbManager?.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
                                            if (!clipText.isNullOrBlank()) {
                                                viewModel.setAddUrlText(clipText)
                                            }
                                        } catch (_: Exception) { /* Clipboard unavailable */ }
                                    }
                                },
                                onGoClick = {
                                    viewModel.fetchFromUrl(fetchContext, viewModel.addUrlText)
                                },
                                onClearOverride = {
                                    // Clear the demo override before clearing the URL text
                                    if (viewModel.isDemoUserWithLoadedEssay) {
                                        // The demo-loaded essay is cleared before the text, and
                                        // only when one is loaded.
                                        viewModel.clearDemoLoadedEssay()
                                    }
                                    viewModel.setAddUrlText("")
                                },
                                onDismiss = {
                                    viewModel.setShowUrlImportBar(false)
                                    viewModel.setAddUrlText("")
                                    viewModel.setAddUrlValid(false)
                                    viewModel.setIsUrlTextFieldFocused(false)
                                },
                                isCreating = viewModel.isCreating,
                                modifier = Modifier.padding(bottom = 12.dp, start = 8.dp, end = 8.dp),
                                userType = TokenManager.userType
                            )
                            // Unified loading indicator with countdown (1 credit for sample essay)
                            LoadingTaskProgressSection(
                                countTasks = addUrlTaskCount,
                                creditsRequired = 1,
                                onCancelTask = { id -> CountTaskTracker.cancelTask(id) },
                                modifier = Modifier.padding(horizontal = 8.dp)
                            )
                            // The field allows up to 3 lines, but Enter is captured below, so the
                            // title only wraps and never gets a newline from the Enter key.
                            OutlinedTextField(
                                value = viewModel.addTitle,
                                onValueChange = { viewModel.setAddTitle(it) },
                                label = { Text("Title") },
                                placeholder = { Text("Enter sample essay title...") },
                                singleLine = false,
                                maxLines = 3,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusRequester)
                                    .onKeyEvent { keyEvent ->
                                        // Enter key creates sample essay (treated as confirm)
                                        if (keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyDown) {
                                            // On Enter key-down the event is always consumed,
                                            // whether or not an essay is created. Creation also
                                            // requires that no create is already running. Enter
                                            // key-up is not consumed.
                                            val title = viewModel.addTitle.trim()
                                            val content = viewModel.addContent.trim()
                                            if (title.isNotEmpty() && content.isNotEmpty() && !viewModel.isCreating) {
                                                viewModel.createEssay(title, content)
                                            }
                                            true // consume the event
                                        } else false
                                    }
                                    .semantics { contentDescription = "Sample essay title input" }
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // The Done keyboard action applies the same trimmed title and content
                            // check, and the same isCreating guard, as Enter in the title field.
                            AutoPopulateScrollableTextField(
                                value = viewModel.addContent,
                                onValueChange = { viewModel.setAddContent(it) },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .weight(1f)
                                    .semantics { contentDescription = "Sample essay content input" },
                                label = "Content",
                                placeholder = "Enter your sample essay content here...",
                                singleLine = false,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                keyboardActions = KeyboardActions(onDone = {
                                    val title = viewModel.addTitle.trim()
                                    val content = viewModel.addContent.trim()
                                    if (title.isNotEmpty() && content.isNotEmpty() && !viewModel.isCreating) {
                                        viewModel.createEssay(title, content)
                                    }
                                }),
                                textFieldModifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        )

        // Confirming resets the same fields as attemptDiscard's blank path. Dismissing keeps the
        // add dialog and its text.
        DiscardChangesConfirmDialog(visible = showAddUrlDiscardConfirm, onConfirm = { viewModel.dismissAddDialog(); viewModel.setAddTitle(""); viewModel.setAddContent(""); viewModel.setAddUrlText(""); viewModel.setAddUrlValid(false); viewModel.setShowUrlImportBar(false); showAddUrlDiscardConfirm = false }, onDismiss = { showAddUrlDiscardConfirm = false })

        val fetchRequest = viewModel.webFetchTask
        // The fetched title is dropped; only the HTML content goes on, with its task id, to
        // onWebContentFetched.
        HiddenWebPageFetcher(webFetchTask = fetchRequest, onContentFetched = { taskId, _, htmlContent -> viewModel.onWebContentFetched(taskId, htmlContent) }, onFetchError = { taskId, error -> viewModel.onWebFetchError(taskId, error) })
    }
    if (viewModel.showDeleteDialog && viewModel.essayToDeleteId != null) {
        // The dialog opens only with a non-null id. If the id becomes null before the tap, the
        // confirm click returns without deleting. The trailing Unit keeps each button lambda
        // returning Unit.
        AlertDialog(onDismissRequest = { viewModel.dismissDeleteDialog() }, confirmButton = { GlassConfirmButton(onClick = { viewModel.deleteEssay(viewModel.essayToDeleteId ?: return@GlassConfirmButton) }, modifier = Modifier.semantics { contentDescription = "Confirm archive sample essay" }); Unit }, dismissButton = { GlassCancelButton(onClick = { viewModel.dismissDeleteDialog() }, modifier = Modifier.semantics { contentDescription = "Cancel archive sample essay" }); Unit }, title = { Text("Archive Sample Essay") }, text = { Text("Are you sure you want to archive this sample essay? This action cannot be undone.") })
    }
    if (viewModel.showViewEssayDialog) {
        // isSaved is true only when isSave is 1, and nothing is shown while viewingEssay is null.
        viewModel.viewingEssay?.let { essay -> EssayContentViewDialog(title = essay.title, content = essay.content, isFetching = viewModel.isFetchingEssayDetail, isSaved = essay.isSave == 1, onDismiss = { viewModel.dismissViewEssayDialog() }) }
    }
    if (viewModel.showViewStyleDialog) {
        // Remembered inside the if, so the icon goes back to its copy state whenever the dialog
        // reopens; after the first copy it shows a check.
        var viewStyleCopyCount by remember { mutableStateOf(0) }
        AlertDialog(onDismissRequest = { viewModel.dismissViewStyleDialog() }, confirmButton = { GlassConfirmButton(onClick = { viewModel.dismissViewStyleDialog() }, text = "Close", modifier = Modifier.semantics { contentDescription = "Close original style dialog" }); Unit }, title = { Text("Original Style", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)) }, text = {
            val clipboardManager = LocalClipboardManager.current
            val hapticFeedback = LocalHapticFeedback.current
            Column(modifier = Modifier.fillMaxWidth()) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHighest),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While viewingStyleContent is null, the card shows the loading text instead.
                    viewModel.viewingStyleContent?.let { content ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Row 1: Title with copy button
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Essay style for AI Writer:",
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.weight(1f)
                                )
                                // Copying puts the whole style text on the clipboard and gives
                                // long-press haptic feedback.
                                IconButton(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(content))
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        viewStyleCopyCount++
                                    },
                                    modifier = Modifier.size(28.dp).semantics { contentDescription = "Copy essay style to clipboard" }
                                ) {
                                    Icon(
                                        imageVector = if (viewStyleCopyCount > 0) Icons.Filled.CheckCircle else Icons.Filled.ContentCopy,
                                        contentDescription = if (viewStyleCopyCount > 0) "Copied" else "Copy original style",
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            }

                            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

                            // Row 2: Content section
                            Text(
                                text = content,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                            )
                        }
                    } ?: Text(
                        text = "Loading style content...",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        })
    }

    // Generate Article Dialogs
    GenerateArticleDialogs(viewModel = viewModel, onUpgradeMembership = onUpgradeMembership)

    // Unlocking first closes this dialog, then calls onUpgradeMembership.
    if (showQuotaExhaustedDialog) {
        QuotaExhaustedDialog(
            onUnlockUnlimited = { showQuotaExhaustedDialog = false; onUpgradeMembership() },
            onDismissRequest = { showQuotaExhaustedDialog = false }
        )
    }
}
