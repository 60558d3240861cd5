/*
 * Draws the two dialogs of the article diagnosis flow: a confirmation that submits the check, and
 * a report that lists each advice item. Both read their visibility flags, busy flag and data from
 * ArticleDetailViewModel and send every button press back to it, so the view model holds all state
 * and these composables only render it. The report list can open on one focused item: it measures
 * that row's position after layout and then scrolls once. The public helpers find 「」-quoted spans
 * in advice text, map an offset to a quote, and style quotes.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.ralrazo.aiwriter.data.network.dto.AdviceScopeItem
import com.ralrazo.aiwriter.ui.components.AiGeneratedFooterNote
import com.ralrazo.aiwriter.util.TimeUtils

/** 确认后提交文章诊断 */
@Composable
fun DiagnoseConfirmDialog(model: ArticleDetailViewModel) {
    // Nothing is composed while the view model's flag is off, so showing or hiding the dialog
    // depends only on that state.
    if (!model.showDiagnoseDialog) return
    AlertDialog(
        onDismissRequest = { model.dismissDiagnoseDialog() },
        confirmButton = {
            TextButton(
                onClick = { model.submitDiagnose() },
                enabled = !model.isDiagnosing,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                // While a check runs, the confirm button stays visible but disabled and shows a
                // spinner with 检测中. The cancel button is disabled too, so neither button can close
                // the dialog during the request.
                if (model.isDiagnosing) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("检测中")
                } else Text("确定")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { model.dismissDiagnoseDialog() },
                enabled = !model.isDiagnosing,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) { Text("取消") }
        },
        title = { Text("问题检测") },
        text = { Text("确定对当前文章进行问题检测？") },
        properties = DialogProperties(dismissOnClickOutside = false)
    )
}

/** 诊断报告对话框 */
@Composable
fun DiagnoseReportDialog(model: ArticleDetailViewModel) {
    // The dialog needs both a stored report and the show flag, so the report can stay in the view
    // model while the dialog is hidden.
    val report = model.diagnoseReport ?: return
    if (!model.showDiagnoseReport) return
    // Items with blank text are dropped here, so a report whose items are all blank counts as
    // having no issues and shows the empty message.
    val items = report.items.orEmpty().filter { it.text.isNotBlank() }

    AlertDialog(
        onDismissRequest = { model.dismissDiagnoseReport() },
        confirmButton = {
            Box(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DiagnoseDialogCloseButton(model)
                    DiagnoseDialogRediagnoseButton(model)
                }
                AiGeneratedFooterNote()
            }
        },
        title = { DiagnoseReportTitle(items.isNotEmpty(), model.diagnoseReportTime) },
        text = {
            DiagnoseReportContent(
                items = items,
                focusAdvice = model.diagnoseReportFocusAdvice,
                onItemClick = model::locateDiagnoseAdviceScopeItem
            )
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )
}

@Composable
private fun DiagnoseReportTitle(hasIssues: Boolean, diagnoseTime: Long) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading switches to 疑似问题 only when at least one non-blank item remains.
        Text(
            if (hasIssues) "疑似问题" else "问题检测",
            style = MaterialTheme.typography.titleMedium
        )
        // A time of zero or less is treated as unknown, and the timestamp line is left out.
        if (diagnoseTime > 0L) {
            Spacer(Modifier.height(2.dp))
            Text(
                "检测时间：${TimeUtils.formatDateTime(diagnoseTime)}",
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                textAlign = TextAlign.End
            )
        }
    }
}

/** 列表自身可滚动；有定位目标时首次打开就停在目标附近 */
@Composable
private fun DiagnoseReportContent(
    items: List<AdviceScopeItem>,
    focusAdvice: String?,
    onItemClick: (AdviceScopeItem) -> Unit
) {
    // With a focus target, the scroll position starts at Int.MAX_VALUE, which ScrollState clamps
    // to its maximum. The list therefore opens at the bottom until the target row has been
    // measured.
    val listState = rememberScrollState(if (focusAdvice == null) 0 else Int.MAX_VALUE)
    // Both pieces of state are keyed on focusAdvice, so a new focus target clears the measured
    // offset and allows one more automatic scroll.
    val targetTopPx = remember(focusAdvice) { mutableStateOf<Float?>(null) }
    val scrolledToTarget = remember(focusAdvice) { mutableStateOf(false) }
    // The effect restarts when the target offset is first measured. The scrolledToTarget flag
    // makes the jump happen only once, so later scrolling by the user is not overridden.
    LaunchedEffect(focusAdvice, targetTopPx.value) {
        if (focusAdvice == null || scrolledToTarget.value) return@LaunchedEffect
        val top = targetTopPx.value ?: return@LaunchedEffect
        listState.scrollTo(top.toInt())
        scrolledToTarget.value = true
    }
    val columnModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = DiagnoseReportContentMaxHeight)
        .verticalScroll(listState)

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (items.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = DiagnoseNoIssueMinHeight),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "暂无明显问题",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            for (item in items) {
                // Matching uses the same numbered string shown on screen, e.g. index 3 with text
                // foo matches focusAdvice 3.foo. Every matching row is highlighted, but only the
                // first row positioned sets the offset.
                val isFocusTarget = focusAdvice == adviceScopeItemText(item)
                val itemModifier = if (isFocusTarget) {
                    Modifier.onGloballyPositioned { layout ->
                        if (targetTopPx.value == null) {
                            // positionInParent gives the row's y inside the scrolling Column's
                            // content, so scrolling to that value puts the row at the top of the
                            // visible area.
                            targetTopPx.value = layout.positionInParent().y
                        }
                    }
                } else {
                    Modifier
                }
                DiagnoseResultItemRow(item, isFocusTarget, onItemClick, itemModifier)
            }
        }
    }
}

@Composable
private fun DiagnoseResultItemRow(
    item: AdviceScopeItem,
    isFocusTarget: Boolean,
    onItemClick: (AdviceScopeItem) -> Unit,
    modifier: Modifier = Modifier
) {
    if (item.text.trim().isEmpty()) return
    val adviceText = adviceScopeItemText(item)
    // Only the first quote in the advice is colored, and it gets bold weight 650 when this row is
    // the focus target.
    val quoteRange = remember(adviceText) { findAdviceScopeQuoteRange(adviceText) }
    val quoteColor = MaterialTheme.colorScheme.primary
    val annotated = remember(item, isFocusTarget, quoteColor, quoteRange) {
        buildAnnotatedString {
            append(adviceText)
            if (quoteRange != null) {
                // IntRange is inclusive, so last + 1 turns it into the exclusive end that addStyle
                // expects.
                addStyle(
                    SpanStyle(
                        color = quoteColor,
                        fontWeight = if (isFocusTarget) FontWeight(650) else null
                    ),
                    quoteRange.first, quoteRange.last + 1
                )
            }
        }
    }
    // clip comes before clickable, so the press ripple follows the rounded corners. padding comes
    // after clickable, so the tap area includes the vertical padding.
    Text(
        text = annotated,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable { onItemClick(item) }
            .padding(vertical = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Scans for 「…」 pairs from left to right and returns the ranges of the text inside the brackets,
 * with the brackets excluded. For 1.删除「多余」的字 the open bracket is at 4 and the close bracket at 7,
 * giving 5..6. An empty or blank pair is skipped by searching again just after its opening
 * bracket, and an unclosed 「 ends the scan. Brackets do not nest: in 「a「b」 the range is 1..3,
 * which includes the inner 「.
 */
fun findAdviceScopeQuoteRanges(text: String): List<IntRange> {
    val source = text
    if (source.isEmpty()) return emptyList()

    val quoteRanges = mutableListOf<IntRange>()
    var searchFrom = 0
    // Every pass sets searchFrom past a found bracket, so it keeps growing and the loop always
    // ends.
    while (searchFrom < source.length) {
        val open = source.indexOf('「', searchFrom)
        if (open < 0) break
        searchFrom = open + 1
        val close = source.indexOf('」', searchFrom)
        if (close < 0) break
        if (close > searchFrom && source.substring(searchFrom, close).isNotBlank()) {
            quoteRanges += (searchFrom until close)
            searchFrom = close + 1
        }
    }
    return quoteRanges
}

/**
 * Only the first non-blank pair counts, and null comes back when there is none.
 */
fun findAdviceScopeQuoteRange(text: String): IntRange? =
    findAdviceScopeQuoteRanges(text).firstOrNull()

/** 提取建议文本中第一个「」包裹的原文，没有时返回 null */
fun parseAdviceScopeQuote(text: String): String? {
    val quoteRange = findAdviceScopeQuoteRange(text) ?: return null
    val quote = text.substring(quoteRange.first, quoteRange.last + 1)
    return if (quote.isNotBlank()) quote
    else null
}

/**
 * Maps a character offset, such as a tap position, to the quote that contains it. Each range is
 * widened by one on both sides so the brackets themselves count: for range 5..6, offsets 4 through
 * 7 hit and return the text at 5..6. The first matching range wins, and null comes back when none
 * matches. The ranges must lie within text.
 */
fun adviceQuoteAt(offset: Int, text: String, ranges: List<IntRange>): String? {
    val range = ranges.firstOrNull { offset in (it.first - 1)..(it.last + 1) } ?: return null
    return text.substring(range.first, range.last + 1)
}

/**
 * Colors every given range and gives weight 650 to those whose text equals activeQuote after
 * trimming. Only activeQuote is trimmed; each quote is compared as written. A null activeQuote
 * leaves every quote at normal weight.
 */
fun adviceQuoteAnnotatedString(
    text: String,
    ranges: List<IntRange>,
    quoteColor: Color,
    activeQuote: String?
): AnnotatedString =
    buildAnnotatedString {
        append(text)
        val active = activeQuote?.trim()
        ranges.forEach { range ->
            val quote = text.substring(range.first, range.last + 1)
            addStyle(
                SpanStyle(
                    color = quoteColor,
                    fontWeight = if (quote == active) FontWeight(650) else null
                ),
                range.first, range.last + 1
            )
        }
    }

/**
 * Builds both the display string and the key matched against focusAdvice. Index 3 with text '  foo
 * ' becomes 3.foo, and an index of zero or less gives just the trimmed text.
 */
fun adviceScopeItemText(item: AdviceScopeItem): String {
    val safeText = item.text.trim()
    return if (item.index > 0) "${item.index}.$safeText" else safeText
}

@Composable
private fun DiagnoseDialogCloseButton(model: ArticleDetailViewModel) {
    // Closing is blocked while a check runs, the same as the re-check button.
    TextButton(
        onClick = { model.dismissDiagnoseReport() },
        enabled = !model.isDiagnosing,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) { Text("关闭") }
}

@Composable
private fun DiagnoseDialogRediagnoseButton(model: ArticleDetailViewModel) {
    // Starts a new check through the view model, and the spinner replaces the label until
    // isDiagnosing turns false.
    TextButton(
        onClick = { model.rediagnose() },   // 重新检测
        enabled = !model.isDiagnosing,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        if (model.isDiagnosing) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("检测中")
        } else Text("重新检测")
    }
}

/**
 * Caps the height of the report list; longer reports scroll inside it.
 */
private val DiagnoseReportContentMaxHeight = 420.dp
/**
 * Minimum height of the centered box that shows 暂无明显问题.
 */
private val DiagnoseNoIssueMinHeight = 60.dp
