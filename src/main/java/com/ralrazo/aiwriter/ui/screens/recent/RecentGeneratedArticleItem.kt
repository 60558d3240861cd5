/*
 * Builds the rows of the recent generated articles list: each article becomes a card with an
 * avatar, a title and time line, a status line and a reference-titles line, followed by a divider.
 * Per-row state (menu visibility, last touch position and the previous titleDone value) is
 * remembered inside the item. The tap detector, the long-press dropdown and the title badge all
 * share that state. Taps go through detectArticleTaps, which gets the touch-position and menu
 * states so a long press can open the DropdownMenu at the touched point. Opening a card always
 * goes through the remembered OpenArticleAction, whether from the row or from the avatar.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.InProgressStatusText
import com.ralrazo.aiwriter.ui.components.ReferenceTitlesLine
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.ui.screens.styleprofile.avatarColor
import com.ralrazo.aiwriter.ui.screens.styleprofile.avatarColorDark
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.TimeUtils

/**
 * Emits one card and one divider per article. The remembered state inside is held per article id.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.RecentGeneratedArticleItem(items: List<GeneratedArticle>, viewModel: RecentGeneratedViewModel, listState: LazyListState, onArticleClick: (String) -> Unit, hapticFeedback: HapticFeedback) {
        // Keying by id lets the remembered state follow an article when the list reorders or
        // updates; Compose rejects two items with the same key, so ids must be unique in the list.
        items(items, key = { it.id }) { article ->
            // Dimmed and not openable while the article is still generating without a paragraph task
            val canOpen = article.done != 0 || article.paragraphDone == 0
            val isFocused = viewModel.focusedId == article.id
            // A null category becomes an empty string, which hides the category tag below and
            // starts the separator chain with no label.
            val cat = viewModel.categoryOf(article).orEmpty()
            val displayCategory = if (cat == "自定义风格") "自定义" else cat
            // For the custom-style category the avatar label is shortened and no profile id is
            // passed, so its avatar colors depend only on the label; other categories pass the
            // article's profileId.
            val styleIconProfileId = if (cat == "自定义风格") null else article.profileId
            val isNew = article.id in viewModel.newLabelArticleIds
            // The dismissed set lives on AppRepository rather than on the view model, so a
            // dismissal holds across every place that reads that set.
            val isParagraphUpdated = article.id in viewModel.paragraphUpdatedArticleIds && article.id !in AppRepository.dismissedParagraphLabelIds
            val showMenuState = remember { mutableStateOf(false) }
            val showMenu by showMenuState
            val touchWindow = remember { mutableStateOf(Offset.Zero) }
            // Starts from the titleDone seen on the first composition of this row and keeps that
            // value across recompositions until something writes to it.
            val titleDoneState = remember { mutableStateOf(article.titleDone) }
            // True when the title finished since the last composition
            val isShowingTitleInTouch = titleDoneState.value == 0 && article.titleDone == 1
            // SideEffect runs after each committed composition, that is, after the comparison
            // above has already read titleDoneState for this pass.
            SideEffect(SyncPrevTitleDone(article, titleDoneState))
            val itemBg = LocalAppColors.current.listItemSelectedBg
            // Rebuilt whenever the article instance or any callback changes, so the action never
            // holds an older copy of the article.
            val openArticle = remember(viewModel, listState, article, onArticleClick) {
                OpenArticleAction(viewModel, listState, article, onArticleClick)
            }

            Box {
                // ══ Card row ══
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isFocused) Modifier.background(itemBg) else Modifier)
                        .pointerInput(article.id, canOpen) {
                            // The gesture coroutine restarts only when the id or canOpen changes,
                            // so the detector always gets the current openable flag. Other
                            // arguments are captured when the coroutine starts.
                            detectArticleTaps(hapticFeedback, viewModel, article, touchWindow, showMenuState, canOpen, openArticle)
                        }
                        .then(if (!canOpen) Modifier.alpha(0.45f) else Modifier)
                        .padding(start = 12.dp, top = 9.dp, end = 16.dp, bottom = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ── Avatar (56dp, article icon; tap opens, double tap goes to the category) ──
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                onDoubleClick = CategoryFilterAction(article, cat, viewModel),
                                onClick = { if (canOpen) openArticle() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 48dp colored circle sits inside the 56dp clickable circle, which
                        // leaves a 4dp touch margin on each side.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(avatarColor(displayCategory, styleIconProfileId)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.Article, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
                            // The version badge appears only from the second version on; a single
                            // version shows just the icon.
                            if (article.versionCount > 1) {
                                Text(
                                    text = "${article.versionCount}",
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = avatarColorDark(displayCategory, styleIconProfileId),
                                    modifier = Modifier.align(Alignment.TopEnd).offset(x = (-8).dp, y = 1.dp)
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // ── Article info column ──
                    Column(modifier = Modifier.weight(1f)) {
                        Spacer(modifier = Modifier.height(1.dp))

                        // Title + time row (titleMedium, 22sp line height)
                        val displayTitle = article.displayTitle()
                        // The time comes from mtime, the article's last change, not from when it
                        // was created.
                        val timeText = TimeUtils.formatSmartTime(article.mtime)
                        // The trailing badge exists only once the title has finished (titleDone ==
                        // 1). It also receives the flag that is true on the composition where the
                        // title just finished.
                        TitleWithTimeRow(
                            title = displayTitle,
                            timeText = timeText,
                            titleStyle = MaterialTheme.typography.titleMedium.copy(lineHeight = 22.sp),
                            titleColor = if (article.isUntitled()) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f) else Color.Unspecified,
                            trailing = if (article.titleDone == 1) {
                                { RecentTitleBadge(viewModel, article, isShowingTitleInTouch) }
                            } else null
                        )

                        Spacer(modifier = Modifier.height(2.dp))

                        // Category tag + status badges row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (cat.isNotBlank()) {
                                // weight(1f, fill = false) lets the category tag shrink and
                                // ellipsize before it pushes the status labels out of the row.
                                Text(
                                    "类别: $cat",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.weight(1f, fill = false).alpha(0.9f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // A separator is drawn only when a label is already shown, so no dot
                            // leads the line. Example: with a blank category, paragraphDone=0 and
                            // done=0, the line reads paragraph-in-progress · article-in-progress.
                            var hasPrevious = cat.isNotBlank()

                            // These checks are independent, so several labels can show at once.
                            // Their order is fixed: paragraph, title, article state,
                            // paragraph-updated, new.
                            if (article.paragraphDone == 0) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                // isTextParagraphTask only changes the wording between the text
                                // and paragraph variants; the state checks are the same for both.
                                InProgressStatusText(if (article.isTextParagraphTask) "文本生成中..." else "段落生成中...", Modifier.alpha(0.45f))
                            }
                            // The value -2 marks a failed step for paragraphDone, titleDone and
                            // done alike, and each failure label is drawn in the error color.
                            if (article.paragraphDone == -2) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                val failText = if (article.isTextParagraphTask) "文本生成失败，可重试" else "段落生成失败，可重试"
                                Text(failText, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                            }
                            if (article.titleDone == 0) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                InProgressStatusText("标题生成中...", Modifier.alpha(0.45f))
                            }
                            if (article.titleDone == -2) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                Text("标题生成失败，可重试", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                            }
                            if (article.done == 0) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                InProgressStatusText("文章生成中...")
                            }
                            // The value -1 on done is shown as a draft label in the primary color.
                            if (article.done == -1) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                Text("草稿", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold)
                            }
                            if (article.done == -2) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                Text("生成失败，可重试", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                            }

                            if (isParagraphUpdated) {
                                if (hasPrevious) StatusDotSeparator()
                                hasPrevious = true
                                val updText = if (article.isTextParagraphTask) "文本已生成" else "段落已生成"
                                Text(updText, style = MaterialTheme.typography.labelSmall, color = Color(0xFFFF5722), fontWeight = FontWeight.Bold)
                            }
                            // This is the last label, so hasPrevious is not updated after it.
                            if (isNew) {
                                if (hasPrevious) StatusDotSeparator()
                                Text("新生成", style = MaterialTheme.typography.labelSmall, color = Color(0xFFFF5722), fontWeight = FontWeight.Bold)
                            }
                        }

                        Spacer(modifier = Modifier.height(1.dp))
                        // Only titles that are non-blank and not the literal 无 count as real
                        // references.
                        val hasRealRefs = article.referenceTitles.any { it.isNotBlank() && it != "无" }
                        // When there are no real references, or isFree == 1, a placeholder or the
                        // real line is still laid out but fully transparent. This keeps every row
                        // the same height.
                        ReferenceTitlesLine(
                            titles = if (hasRealRefs) article.referenceTitles else listOf("–"),
                            withBrackets = true,
                            modifier = if (hasRealRefs && article.isFree != 1) Modifier else Modifier.alpha(0f)
                        )
                    }
                }

                // Long-press menu anchored at the touch position
                Box(modifier = Modifier.offset(PressOffsetToIntOffset(touchWindow)).size(0.dp)) {
                    // The zero-size Box moved to the converted touch offset acts as the anchor, so
                    // the menu pops up where the long press happened rather than at the row's
                    // corner.
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = ResetShowDeleteMenu(showMenuState),
                        containerColor = LocalAppColors.current.menuBg,
                        tonalElevation = 0.dp
                    ) {
                        // RecentGeneratedDropdownItems returns a block that is invoked with the
                        // menu's column scope, so its items lay out inside this DropdownMenu and
                        // can close it through showMenuState.
                        RecentGeneratedDropdownItems(article, viewModel, showMenuState)(this)
                    }
                }
            }
            // The 76dp inset is 12dp row padding plus the 56dp avatar plus the 8dp spacer, so the
            // divider starts under the text column.
            HorizontalDivider(
                modifier = Modifier.padding(start = 76.dp),
                thickness = 0.3.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)
            )
        }
    }

/** 状态标签之间的分隔点 */
@Composable
private fun StatusDotSeparator() {
    // The spaces on both sides of the dot give the separator its spacing, with no padding
    // modifier.
    Text(
        " · ",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
