/*
 * Renders one generated article's detail page and wires its gestures and menus to
 * ArticleDetailViewModel. Article, pending-paragraph, edit and diagnose state are read from the
 * view model, and user actions go back through its methods. Local remembered state holds layout
 * and gesture data such as each displayed paragraph's top and height, the content box offset, the
 * selected paragraph and menu flags. buildParaDisplayItems turns the article text plus any pending
 * result into the displayed paragraph list. That list feeds drawing, find, taps, pinches and
 * failure scrolling, all indexed by display position.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.aiwriter.util.ArticleFileFormat
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.launch

/**
 * 文章详情页：顶栏、信息卡、正文段落（含待确认的新旧段落）、底栏、更多菜单、段落菜单、
 * 查找栏、诊断建议浮层及全部对话框。
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ArticleDetailScreen(
    articleId: String,
    vm: ArticleDetailViewModel,
    onBack: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToSampleEssays: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val hapticFeedback = LocalHapticFeedback.current
    // Lets the back effect below call the newest onBack without restarting when the caller passes
    // a new lambda.
    val currentOnBack by rememberUpdatedState(onBack)

    // Runs init once per articleId; opening another id on the same screen runs it again.
    LaunchedEffect(articleId) { vm.init(articleId) }
    // With the inline editor open, Back leaves the editor first, asking about unsaved text.
    BackHandler(enabled = vm.isParagraphEditActive) { vm.requestExitParagraphEdit() }
    // Counter from the view model: only values above 0 navigate back, so the initial 0 does
    // nothing.
    LaunchedEffect(vm.navigateBackTrigger) { if (vm.navigateBackTrigger > 0) currentOnBack() }
    // Clearing after showing sets the key back to null, so the same message can show again later.
    LaunchedEffect(vm.toastMessage) {
        vm.toastMessage?.let { ToastHelper.show(context, it); vm.clearToast() }
    }
    LaunchedEffect(vm.errorMessage) {
        vm.errorMessage?.let { ToastHelper.show(context, it); vm.clearError() }
    }

    val scrollState = rememberScrollState()
    val findController = remember { ArticleFindController() }
    var showFindBar by remember { mutableStateOf(false) }
    var showDownloadMenu by remember { mutableStateOf(false) }
    // Kept in remembered state because the save callback runs only after the document picker
    // returns, and it needs the format chosen before the picker was launched.
    var downloadFormat by remember { mutableStateOf(ArticleFileFormat.TXT) }
    // A null uri means the picker was cancelled, and nothing is saved.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        if (uri != null) vm.saveToFile(context, uri, downloadFormat)
    }

    // Maps each display index to its top and height in pixels, relative to the content column;
    // each paragraph box writes its entry as it is laid out.
    val paragraphBounds = remember { mutableStateMapOf<Int, Pair<Float, Float>>() }
    // Y of the content box within the scrolling column; adding it to a paragraph top gives a
    // scroll position.
    val boxLayoutY = remember { mutableStateOf(0f) }
    val insertModeScrollRemainder = remember { mutableStateOf(0f) }
    val contentMenuRequestSeq = remember { mutableStateOf(0) }
    // Display index of the selected paragraph, or -1 for none; it drives the highlight and where
    // the paragraph menu appears.
    val selectedParagraphIndex = remember { mutableStateOf(-1) }
    val showContentMenu = remember { mutableStateOf(false) }
    val contentPressOffset = remember { mutableStateOf(Offset.Zero) }
    val contentMenuHasHistory = remember { mutableStateOf(false) }
    val failureHighlightCleared = remember { mutableStateOf(false) }
    // Display indices highlighted while a pinch is in progress, set and cleared by
    // detectParagraphPinch.
    val pinchHighlightedIndices = remember { mutableStateOf(emptySet<Int>()) }
    // Every change of the located diagnose advice, including a change to null, passes it to
    // clearLocateHighlights with both highlight holders.
    LaunchedEffect(vm.diagnoseAdviceLocate) { clearLocateHighlights(vm.diagnoseAdviceLocate, selectedParagraphIndex, pinchHighlightedIndices) }

    val article = vm.article
    // Empty until the article loads, which gives an empty paragraph list.
    val content = article?.content.orEmpty()
    // Rebuilt only when the content or one of the listed pending fields changes; every other
    // recomposition reuses the list.
    val displayItems = remember(content, vm.hasPendingParagraph, vm.pendingOpType, vm.pendingOldContent, vm.pendingNewContent, vm.pendingInsertAnchor) {
        buildParaDisplayItems(vm, content)
    }
    // Find runs over every displayed item, Old and New included, so match indices equal display
    // indices.
    LaunchedEffect(displayItems) { findController.updateParagraphs(displayItems.map { it.text }) }
    val lastAutoScrolledFailure = remember { mutableStateOf<ParagraphFailureInfo?>(null) }
    // Uses the failure's index when it is set; otherwise the first displayed item equal to its
    // trimmed content; otherwise -1. Example: a null index and content matching the fourth item
    // gives 3.
    val failureTargetIndex = vm.paragraphFailure?.let { f -> f.index ?: displayItems.indexOfFirst { it.text == ParagraphSplitter.trimParagraph(f.content) } } ?: -1
    // Also keyed on that paragraph's bounds, so the scroll runs again once the paragraph has been
    // laid out and its bounds exist.
    LaunchedEffect(vm.paragraphFailure, paragraphBounds[failureTargetIndex]) {
        scrollToFailedParagraph(vm, failureTargetIndex, paragraphBounds, density, scrollState, lastAutoScrolledFailure, insertModeScrollRemainder, boxLayoutY)
    }

    val pullRefreshState = rememberPullRefreshState(vm.isRefreshing, onRefresh = { vm.refresh() })
    // While the inline editor is open, the top bar's back button asks to leave the editor, and the
    // bottom bar is hidden.
    Scaffold(
        topBar = { ArticleDetailTopBar(vm, { if (vm.isParagraphEditActive) vm.requestExitParagraphEdit() else onBack() }, onNavigateToSampleEssays) },
        bottomBar = { if (!vm.isParagraphEditActive) ArticleDetailBottomBar(vm) },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize().pullRefresh(pullRefreshState)) {
            // Makes this scroll state available to nested content through
            // LocalDetailContentScrollState.
            CompositionLocalProvider(LocalDetailContentScrollState provides scrollState) {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
                    if (showFindBar) {
                        // Jumping to a match scrolls to the box offset plus the paragraph top; an
                        // index without recorded bounds does nothing. Example: a box at 300 px and
                        // a top of 1 200 scroll to 1 500. Dismissing the bar also empties the
                        // query, so the highlights go away.
                        ArticleFindBar(
                            controller = findController,
                            onDismiss = { showFindBar = false; findController.setQuery("") },
                            onNavigateTo = { idx ->
                                paragraphBounds[idx]?.let { (top, _) ->
                                    scope.launch { scrollState.animateScrollTo((boxLayoutY.value + top).toInt()) }
                                }
                            },
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = DETAIL_CONTENT_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
                        DetailVersionChips(vm, Modifier.weight(1f))
                        DetailFontSizeSwitcher(vm)
                    }
                    if (article != null) ArticleInfoCardsSection(article, vm)
                    // The spinner shows only while loading with no article yet; refreshing an
                    // existing article uses the pull indicator instead.
                    if (vm.isLoading && article == null) {
                        CircularProgressIndicator(modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
                    }
                    // Pinch callbacks turn the display index into the article's own paragraph
                    // index by counting the non-New items before it. Example: for Normal, Old,
                    // New, Normal and a pinch on index 3, the first three items hold two non-New
                    // ones, so index 2 is sent.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { boxLayoutY.value = it.positionInParent().y }
                            .pointerInput(displayItems, vm.isParagraphEditActive, vm.isInsertParagraphMode) {
                                // The pointerInput keys restart tap detection whenever the items,
                                // edit mode or insert mode change, so the handlers never work on a
                                // stale list.
                                detectContentTaps(
                                    vm, paragraphBounds, displayItems, context, contentMenuRequestSeq,
                                    selectedParagraphIndex, showContentMenu, scrollState, boxLayoutY, density,
                                    insertModeScrollRemainder, hapticFeedback, scope, contentPressOffset,
                                    contentMenuHasHistory, failureHighlightCleared,
                                )
                            }
                            .detectParagraphPinch(
                                paragraphBounds = paragraphBounds,
                                displayItems = displayItems,
                                enabled = !vm.isParagraphEditActive,
                                onEditParagraph = { text, idx -> vm.showEditParagraph(text, displayItems.take(idx).count { it.type != ParaDisplayType.New }) },
                                onMergeParagraphs = { upper, lower, idx -> vm.showMergeParagraph(upper, lower, displayItems.take(idx).count { it.type != ParaDisplayType.New }) },
                                onPinchHighlight = { pinchHighlightedIndices.value = it },
                                onPinchHighlightClear = { pinchHighlightedIndices.value = emptySet() },
                            )
                    ) {
                        Column(modifier = Modifier.padding(horizontal = DETAIL_CONTENT_HORIZONTAL_PADDING)) {
                            // Counts Normal and Old items only, so each New item shares the
                            // original index of the paragraph after it. Example: Normal, Old, New,
                            // Normal get 0, 1, 2, 2.
                            var origIndex = 0
                            displayItems.forEachIndexed { idx, item ->
                                val paragraphOrig = origIndex
                                if (item.type != ParaDisplayType.New) origIndex++
                                val editing = vm.isParagraphEditActive && paragraphOrig == vm.editTargetParagraphIndices.firstOrNull() && item.type == ParaDisplayType.Normal
                                // Only Normal items take part in editing: the first target index
                                // shows the editor and the remaining targets are hidden. Example:
                                // targets 2 and 3 put the editor at paragraph 2 and hide paragraph
                                // 3.
                                val hiddenByEdit = vm.isParagraphEditActive && item.type == ParaDisplayType.Normal &&
                                    paragraphOrig in vm.editTargetParagraphIndices.drop(1)
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .onGloballyPositioned {
                                            // Recorded before the padding modifier, so the height
                                            // includes the 6 dp above and below.
                                            paragraphBounds[idx] = it.positionInParent().y to it.size.height.toFloat()
                                        }
                                        .padding(vertical = 6.dp)
                                ) {
                                    when {
                                        // The editor takes the paragraph's place; its position
                                        // callback is ignored here.
                                        editing -> InlineParagraphEditor(viewModel = vm, onPositioned = { _, _ -> })
                                        hiddenByEdit -> Unit
                                        else -> Text(
                                            text = if (findController.hasQuery) {
                                                // Match highlighting runs only while a query is set,
                                                // and the display index picks this item's matches.
                                                buildHighlightedText(item.text, idx, findController.matches, findController.currentIndex)
                                            } else AnnotatedString(item.text),
                                            fontSize = vm.detailBodyFontSize.sp,
                                            color = when (item.type) {
                                                ParaDisplayType.Old -> MaterialTheme.colorScheme.onSurfaceVariant
                                                ParaDisplayType.New -> MaterialTheme.colorScheme.primary
                                                ParaDisplayType.Normal -> MaterialTheme.colorScheme.onSurface
                                            },
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING)
                                                .then(
                                                    if (selectedParagraphIndex.value == idx || idx in pinchHighlightedIndices.value) Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                                                    else Modifier
                                                ),
                                        )
                                    }
                                    // The menu is placed inside the selected paragraph's box;
                                    // closing it also clears the selection and its highlight.
                                    if (showContentMenu.value && selectedParagraphIndex.value == idx) {
                                        ParagraphContentMenu(vm, item.text, paragraphOrig, displayItems, contentMenuHasHistory.value) {
                                            showContentMenu.value = false
                                            selectedParagraphIndex.value = -1
                                        }
                                    }
                                }
                            }
                            // The action row stays while a pending result exists and is not yet
                            // resolved.
                            if (vm.hasPendingParagraph && !vm.pendingResolved) {
                                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                    // Retry follows pendingOpType: 1 regenerates the paragraph, 2
                                    // retries the insert, and any other value retries text
                                    // generation. All three buttons are disabled while a discard
                                    // or an apply is running.
                                    TextButton(onClick = {
                                        when (vm.pendingOpType) { 1 -> vm.retryParagraphRegenerate(); 2 -> vm.retryInsertParagraph(); else -> vm.retryTextGenerate() }
                                    }, enabled = !vm.isDiscardingParagraph && !vm.isApplyingParagraph) { Text("重试") }
                                    TextButton(onClick = { vm.discardParagraph() }, enabled = !vm.isDiscardingParagraph && !vm.isApplyingParagraph) { Text("放弃") }
                                    TextButton(onClick = { vm.confirmParagraphDone() }, enabled = !vm.isDiscardingParagraph && !vm.isApplyingParagraph) { Text("完成") }
                                }
                            }
                        }
                    }
                }
            }
            Box(modifier = Modifier.align(Alignment.BottomEnd)) {
                DropdownMenu(expanded = vm.showMoreMenu, onDismissRequest = { vm.dismissMoreMenu() }) {
                    DropdownMenuItem(text = ArticleDetailSlots.ImportToLibraryLabel, leadingIcon = ArticleDetailSlots.ImportToLibraryIcon, onClick = { vm.importToEssayLibrary() })
                    DropdownMenuItem(text = ArticleDetailSlots.ImportToFolderLabel, leadingIcon = ArticleDetailSlots.ImportToFolderIcon, onClick = { vm.openImportMaterialDialog() })
                    DropdownMenuItem(text = ArticleDetailSlots.ExtractKeyPointsLabel, leadingIcon = ArticleDetailSlots.ExtractKeyPointsIcon, onClick = { vm.openExtractPointsDialog() })
                    DropdownMenuItem(text = { Text("问题检测") }, onClick = { vm.openDiagnoseDialog() })
                    // Closes the more menu first, then opens the format menu in the same corner.
                    DropdownMenuItem(text = ArticleDetailSlots.DownloadArticleLabel, leadingIcon = ArticleDetailSlots.DownloadArticleIcon, onClick = { vm.dismissMoreMenu(); showDownloadMenu = true })
                    // Copies the text built by buildArticleContent rather than the raw content.
                    DropdownMenuItem(text = ArticleDetailSlots.CopyFullTextLabel, leadingIcon = ArticleDetailSlots.CopyFullTextIcon, onClick = {
                        vm.dismissMoreMenu()
                        context.copyTextToClipboard(vm.buildArticleContent())
                    })
                    DropdownMenuItem(text = ArticleDetailSlots.FindFullTextLabel, leadingIcon = ArticleDetailSlots.FindFullTextIcon, onClick = { vm.dismissMoreMenu(); showFindBar = true })
                    DropdownMenuItem(text = ArticleDetailSlots.DeleteLabel, leadingIcon = ArticleDetailSlots.DeleteIcon, onClick = { vm.requestDelete() })
                }
                DropdownMenu(expanded = showDownloadMenu, onDismissRequest = { showDownloadMenu = false }) {
                    // The chosen format is stored before the picker launches, with a file name
                    // suggested for that format.
                    ArticleFileFormat.values().forEach { format ->
                        DropdownMenuItem(text = { Text(format.label) }, onClick = {
                            showDownloadMenu = false
                            downloadFormat = format
                            saveLauncher.launch(vm.downloadFileName(format))
                        })
                    }
                }
            }
            PullRefreshIndicator(vm.isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
            val locate = vm.diagnoseAdviceLocate
            if (locate != null) {
                // The anchor is the bottom of the located paragraph in column coordinates, or 0
                // while its bounds are unknown. Example: a box at 300, top 800 and height 120 give
                // 1 220.
                val anchor = paragraphBounds[locate.paragraphIndex]?.let { (top, height) -> boxLayoutY.value + top + height } ?: 0f
                // The scroll offset is passed as a function, so the layer reads the current value
                // whenever it needs it.
                DiagnoseAdviceFloatingLayer(
                    advice = locate.advice,
                    activeQuote = locate.quote,
                    onQuoteClick = { vm.relocateDiagnoseAdviceQuote(it) },
                    anchorY = anchor,
                    scrollOffset = { scrollState.value },
                    anchorKey = locate.requestId,
                    showGenerate = locate.canGenerate,
                    adviceIndex = vm.diagnoseAdviceNavIndex,
                    adviceCount = vm.diagnoseAdviceNav.size,
                    onPrevAdvice = { vm.showAdjacentDiagnoseAdvice(-1) },
                    onNextAdvice = { vm.showAdjacentDiagnoseAdvice(1) },
                    onClose = { vm.clearDiagnoseAdviceLocate() },
                    onGenerateHere = { vm.regenerateFromDiagnoseAdvice() },
                    onReturnToResult = { vm.returnToDiagnoseReport() },
                )
            }
        }
    }
    // Drawn after the Scaffold, outside its padding and scrolling content.
    ArticleDetailDialogs(vm)
}

/** 段落长按菜单：重新生成 / 插入新段落 / 复制 / 历史版本 / 删除。 */
@Composable
private fun ParagraphContentMenu(
    vm: ArticleDetailViewModel,
    text: String,
    paragraphIndex: Int,
    displayItems: List<ParaDisplayItem>,
    hasHistory: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Only Normal paragraphs are passed as context, so pending Old and New items are left out.
    val texts = displayItems.filter { it.type == ParaDisplayType.Normal }.map { it.text }
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        // Every entry closes the menu before acting.
        DropdownMenuItem(text = ArticleDetailSlots.RegenerateParagraphLabel, leadingIcon = ArticleDetailSlots.RegenerateParagraphIcon, onClick = {
            onDismiss(); vm.showParagraphRegenerate(text, texts, paragraphIndex)
        })
        // Inserts after the pressed paragraph, at its original index plus one.
        DropdownMenuItem(text = ArticleDetailSlots.InsertParagraphLabel, leadingIcon = ArticleDetailSlots.InsertParagraphIcon, onClick = {
            onDismiss(); vm.showInsertParagraph(paragraphIndex + 1, text, texts)
        })
        DropdownMenuItem(text = ArticleDetailSlots.CopyParagraphLabel, leadingIcon = ArticleDetailSlots.CopyParagraphIcon, onClick = {
            onDismiss(); context.copyTextToClipboard(text)
        })
        if (hasHistory) {
            DropdownMenuItem(text = ArticleDetailSlots.HistoryVersionsLabel, leadingIcon = ArticleDetailSlots.HistoryVersionsIcon, onClick = {
                onDismiss(); vm.openParagraphHistory(text, paragraphIndex)
            })
        }
        DropdownMenuItem(text = ArticleDetailSlots.DeleteLabel, leadingIcon = ArticleDetailSlots.DeleteIcon, onClick = {
            onDismiss(); vm.requestDeleteParagraph(text, paragraphIndex)
        })
    }
}

/**
 * 正文的显示段落：普通段落；有待确认结果时，被替换的段落标为 Old，其后紧跟 New（插入时只有 New）。
 */
internal fun buildParaDisplayItems(vm: ArticleDetailViewModel, content: String): List<ParaDisplayItem> {
    val texts = ParagraphSplitter.texts(content)
    val items = texts.map { ParaDisplayItem(it, ParaDisplayType.Normal) }.toMutableList()
    // With no pending result, or with blank new content, the article's own paragraphs come back
    // unchanged.
    if (!vm.hasPendingParagraph || vm.pendingNewContent.isBlank()) return items
    // Type 2 inserts. The position is pendingParagraphIndex when it is in range, otherwise the
    // first paragraph equal to the trimmed anchor. Example: three paragraphs, a null index and an
    // anchor matching the second give 1, so New goes to position 2; with no match, New is
    // appended.
    if (vm.pendingOpType == 2) {
        val anchor = ParagraphSplitter.trimParagraph(vm.pendingInsertAnchor)
        val at = vm.pendingParagraphIndex?.takeIf { it in texts.indices }
            ?: texts.indexOfFirst { ParagraphSplitter.trimParagraph(it) == anchor }
        items.add(if (at >= 0) at + 1 else items.size, ParaDisplayItem(vm.pendingNewContent, ParaDisplayType.New))
    } else {
        // Other types replace. The first paragraph containing the trimmed old text wins, then
        // pendingParagraphIndex if it is in range; with neither, the items come back unchanged.
        val old = ParagraphSplitter.trimParagraph(vm.pendingOldContent)
        val at = texts.indexOfFirst { old.isNotEmpty() && it.contains(old) }
            .takeIf { it >= 0 } ?: vm.pendingParagraphIndex?.takeIf { it in texts.indices } ?: return items
        items[at] = ParaDisplayItem(texts[at], ParaDisplayType.Old)
        // When the paragraph contains the old text, only that part is replaced, every occurrence
        // of it; otherwise the new content stands alone. Example: paragraph A B C with old B and
        // new X gives A X C.
        val newText = if (old.isNotEmpty() && texts[at].contains(old)) texts[at].replace(old, vm.pendingNewContent) else vm.pendingNewContent
        // New always follows directly after its Old item.
        items.add(at + 1, ParaDisplayItem(newText, ParaDisplayType.New))
    }
    return items
}
