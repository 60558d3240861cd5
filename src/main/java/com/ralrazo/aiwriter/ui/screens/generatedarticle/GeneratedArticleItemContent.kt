/*
 * Renders one row of a lazy list of generated articles: an avatar with a version badge, the title
 * and time, status and label lines, and the style-reference titles. The class holds the list and
 * callbacks, and each call to invoke draws the row at the given index. Each row remembers three
 * pieces of state: the press position, the menu offset and whether the menu is open. A pointer
 * handler records where the finger went down. The long-press action gets the state holders and
 * opens a dropdown anchored at that point. Taps open the article, or show a toast while generation
 * blocks it.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.InProgressStatusText
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.ui.screens.styleprofile.avatarColor
import com.ralrazo.aiwriter.ui.screens.styleprofile.avatarColorDark
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.TimeUtils
import com.ralrazo.aiwriter.util.ToastHelper

import kotlin.math.roundToInt

/**
 * Builds one object for the whole list, then calls it once per lazy item with that item's index.
 * The view model supplies the focus, label and profile data shared by every row.
 */
class GeneratedArticleItemContent(
    private val items: List<GeneratedArticle>,
    private val viewModel: GeneratedArticleViewModel,
    private val hapticFeedback: HapticFeedback,
    private val onArticleClick: (articleId: String) -> Unit,
    private val profileId: String,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be within items, or the lookup throws.
        val item = items[index]
        // The row is disabled only when the article is still generating (done == 0) and no
        // paragraph task is running. For example, done = 0 with paragraphDone = 0 stays clickable,
        // but done = 0 with paragraphDone = 1 is dimmed and shows a toast instead.
        val isEnabled = item.done != 0 || item.paragraphDone == 0
        // These holders are remembered, so they survive recomposition of this row. They are passed
        // to the long-press and menu actions as MutableState objects, not plain values, so those
        // actions read and write the current values.
        val dropdownExpandedState = remember { mutableStateOf(false) }
        val dropdownExpanded by dropdownExpandedState
        val menuOffsetState = remember { mutableStateOf(Offset.Zero) }
        val menuOffset by menuOffsetState
        val pressOffsetState = remember { mutableStateOf(Offset.Zero) }
        var pressOffset by pressOffsetState
        val context = LocalContext.current
        // Only the row whose id matches the view model's focusedId gets the selected background.
        val isItemSelected = viewModel.focusedId == item.id
        val isNew = viewModel.newLabelArticleIds.contains(item.id)
        // The updated label shows only if the view model flagged the article and the repository's
        // dismissed set does not contain its id.
        val isUpdated = viewModel.paragraphUpdatedArticleIds.contains(item.id) &&
            item.id !in AppRepository.dismissedParagraphLabelIds
        val appColors = LocalAppColors.current
        // Chooses between the text wording and the paragraph wording for the status, label and
        // toast strings below.
        val isTextTask = item.isTextParagraphTask

        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (isItemSelected) Modifier.background(appColors.listItemSelectedBg)
                        else Modifier,
                    )
                    .pointerInput(Unit) {
                        // This runs in the Initial pass with requireUnconsumed = false, so it sees
                        // the down event before combinedClickable consumes it. That gives the
                        // long-press handler the real touch point. The loop then waits until every
                        // pointer is up, so each gesture records one position.
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            pressOffset = down.position
                            do {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                            } while (event.changes.any { it.pressed })
                        }
                    }
                    .combinedClickable(
                        onClick = {
                            if (isEnabled) {
                                // isEnabled is always true in this branch, so the action is built
                                // and invoked only for clickable rows.
                                ArticleClickAction(isEnabled, viewModel, item, onArticleClick)()
                            } else {
                                // Disabled rows still take taps so they can explain why nothing
                                // opens. The alpha below only dims them.
                                ToastHelper.show(
                                    context,
                                    if (item.isTextParagraphTask) "文本生成中，请稍后查看" else "文章生成中，请稍后查看",
                                )
                            }
                        },
                        onLongClick = LongPressAction(
                            hapticFeedback,
                            viewModel,
                            item,
                            pressOffsetState,
                            menuOffsetState,
                            dropdownExpandedState,
                        ),
                    )
                    .then(
                        if (!isEnabled) Modifier.alpha(0.45f) else Modifier,
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The circle's color comes from the profile name and id, so every row in one
                // profile shares it.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(avatarColor(viewModel.profileName, profileId)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Article,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                    // The badge appears only when there are several versions. For example,
                    // versionCount = 3 shows "3" in the darker avatar shade, and a single version
                    // shows no badge.
                    if (item.versionCount > 1) {
                        Text(
                            text = "${item.versionCount}",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = avatarColorDark(viewModel.profileName, profileId),
                            modifier = Modifier
                                .align(
                                    Alignment.TopEnd,
                                ).offset(x = (-8).dp, y = 2.dp),
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Untitled articles show their display title at 60% opacity in
                    // onSurfaceVariant. Titled ones pass Color.Unspecified, so no override is
                    // applied.
                    TitleWithTimeRow(
                        title = item.displayTitle(),
                        timeText = TimeUtils.formatSmartTime(item.mtime),
                        titleColor = if (item.isUntitled()) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                                .copy(
                                    alpha = 0.6f,
                                )
                        } else {
                            Color.Unspecified
                        },
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // The paragraph state is checked first and overrides the article state. For
                    // example, paragraphDone = -2 with done = -1 shows the paragraph failure, not
                    // the draft label. Any other paragraphDone value falls through to done, and
                    // done values other than 0, -1 and -2 show no status line.
                    when (item.paragraphDone) {
                        0 -> InProgressStatusText(
                            text = if (isTextTask) "文本生成中..." else "段落生成中...",
                            modifier = Modifier.alpha(0.45f),
                        )
                        -2 -> Text(
                            text = if (isTextTask) {
                                "文本生成失败，可重试"
                            } else {
                                "段落生成失败，可重试"
                            },
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        else -> when (item.done) {
                            0 -> InProgressStatusText("文章生成中...")
                            -1 -> Text(
                                text = "草稿",
                                fontStyle = FontStyle.Italic,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            -2 -> Text(
                                text = "生成失败，可重试",
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // This condition matches the cases above that render a status line, so the
                    // spacer follows a status only when one was drawn. For example, paragraphDone
                    // = 1 with done = 1 gets neither.
                    if (item.done == 0 || item.done == -1 || item.done == -2 ||
                        item.paragraphDone == 0 || item.paragraphDone == -2
                    ) {
                        Spacer(modifier = Modifier.height(2.dp))
                    }
                    // Each label brings its own trailing spacer, so a missing label leaves no gap.
                    if (isUpdated) {
                        Text(
                            text = if (isTextTask) "文本已生成" else "段落已生成",
                            color = Color(0xFFFF5722),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                    }
                    if (isNew) {
                        Text(
                            text = "新生成",
                            color = Color(0xFFFF5722),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                    }
                    // This spacer is always present, so the reference line keeps a gap even when
                    // no status or label is shown.
                    Spacer(modifier = Modifier.height(2.dp))
                    // Titles are joined with no separator, and each blank one is replaced by a
                    // placeholder. An empty list leaves only the prefix. The line is cut to one
                    // row with an ellipsis.
                    Text(
                        text = "文风参照: ${
                            item.referenceTitles
                                .joinToString("") {
                                    it.ifBlank {
                                        "未知"
                                    }
                                }
                        }",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                            .copy(
                                alpha = 0.6f,
                            ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            // Context menu anchored to press location
            Box(
                modifier = Modifier
                    .offset { IntOffset(menuOffset.x.roundToInt(), menuOffset.y.roundToInt()) }
                    .size(0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The zero-size Box is shifted by menuOffset in pixels and serves as the menu's
                // anchor. The Row starts at the outer Box's origin, so a press position recorded
                // in Row coordinates lines up with the offset. Dismissing the menu goes through an
                // action that receives the expanded-state holder.
                DropdownMenu(
                    expanded = dropdownExpanded,
                    onDismissRequest = DeleteMenuDismissAction(dropdownExpandedState),
                    containerColor = appColors.menuBg,
                    tonalElevation = 0.dp,
                ) {
                    // Rename and delete all versions, the actions the view model offers.
                    GeneratedArticleMenuContent(viewModel, item, dropdownExpandedState).invoke(this)
                }
            }
        }
        // The 76 dp start inset equals 16 dp row padding plus the 48 dp avatar and the 12 dp
        // spacer, so the divider begins under the text column.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.3.dp,
        )
    }
}
