/*
 * Finds case-insensitive occurrences of a query across a list of paragraph strings, paints them as
 * background spans, and draws a capsule find bar that drives an ArticleFindController. The bar
 * reads the controller's query, matches, currentIndex, totalMatches and hasQuery, and calls
 * setQuery, next and previous. It passes paragraph indices out through onNavigateTo so the caller
 * can bring that paragraph into view. buildHighlightedText's currentIndex is an index into the
 * same flat match list that computeFindMatches returns. That list is ordered by paragraph, then by
 * offset within the paragraph.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import kotlinx.coroutines.delay

/**
 * Scans each paragraph left to right and records non-overlapping hits with an exclusive end. After
 * a hit, the search resumes at its end. For example, paragraph "aaaa" with query "aa" yields [0,2)
 * and [2,4), but not [1,3).
 */
internal fun computeFindMatches(paragraphs: List<String>, query: String): List<FindMatch> {
    // A query made only of whitespace counts as blank, so it returns no matches even when
    // paragraphs contain spaces.
    if (query.isBlank()) return emptyList()
    val result = mutableListOf<FindMatch>()
    paragraphs.forEachIndexed { pIdx, text ->
        if (text.isEmpty()) return@forEachIndexed
        var from = 0
        while (from < text.length) {
            val idx = text.indexOf(query, from, ignoreCase = true)
            if (idx < 0) break
            result += FindMatch(pIdx, idx, idx + query.length)
            // The query is non-blank here, so its length is at least 1 and the loop always moves
            // forward and ends.
            from = idx + query.length
        }
    }
    return result
}

/**
 * 为段落文本构造带查找高亮的 AnnotatedString（仅本段有命中时染色），当前项用橙色。
 */
internal fun buildHighlightedText(
    text: String,
    paragraphIndex: Int,
    matches: List<FindMatch>,
    currentIndex: Int,
): AnnotatedString {
    // This fast path returns the plain text when the paragraph has no hit, so no builder is
    // created.
    val matched = matches.any { it.paragraphIndex == paragraphIndex }
    if (!matched) return AnnotatedString(text)
    return AnnotatedString.Builder(text).apply {
        // i is the match's position in the whole list, not within this paragraph. For example,
        // with matches in paragraphs [0, 2, 2] and currentIndex 2, paragraph 2's second hit gets
        // the current colour and its first hit gets the ordinary colour.
        matches.forEachIndexed { i, m ->
            if (m.paragraphIndex != paragraphIndex) return@forEachIndexed
            val color = if (i == currentIndex) FindCurrentColor else FindMatchColor
            addStyle(SpanStyle(background = color), m.start, m.end)
        }
    }.toAnnotatedString()
}

/**
 * This is the background for every hit that is not the current one.
 */
private val FindMatchColor = Color(0xFFFFF59D)

private val FindCurrentColor = Color(0xFFFFB74D)

/**
 * 胶囊查找框：左侧输入 + 计数 + 上一个/下一个/关闭按钮。
 *
 * 上一个/下一个：无结果时禁用；计数文本显示在按钮左侧。
 */
@Composable
fun ArticleFindBar(
    controller: ArticleFindController,
    onDismiss: () -> Unit,
    onNavigateTo: (paragraphIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one FocusRequester across recompositions, so the delayed effect, the tap
    // handler and the text field all share the same instance.
    val focusRequester = remember { FocusRequester() }

    // 挂载后短延迟再抢焦，以自动弹出键盘
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, it runs once each time the bar enters composition.
        // If the bar leaves before the delay ends, the coroutine is cancelled and no focus request
        // is made.
        delay(120)
        focusRequester.requestFocus()
    }

    // The inner buttons and the input Box sit deeper in the tree, so they still receive their own
    // taps before this catch-all does.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) { detectTapGestures { /* 吞空白事件 */ } },
        shape = RoundedCornerShape(24.dp),
        color = LocalAppColors.current.menuBg,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 6.dp, end = 2.dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左侧输入区：撑满可用宽度
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 外包 Box 接收点击，让点击输入框任意空白处都能把焦点拉到输入框内。
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(Unit) {
                            detectTapGestures {
                                focusRequester.requestFocus()
                            }
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint is drawn in the same Box underneath the text field, and only while
                    // the query is empty.
                    if (controller.query.isEmpty()) {
                        Text(
                            text = "查找全文",
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        )
                    }
                    // The controller's query is the single source of text; the field holds no
                    // local copy of its own.
                    BasicTextField(
                        value = controller.query,
                        onValueChange = { q ->
                            val prev = controller.matches.getOrNull(controller.currentIndex)
                            controller.setQuery(q)
                            val cur = controller.matches.firstOrNull()
                            if (cur != null && (prev == null || cur.paragraphIndex != prev.paragraphIndex)) {
                                // prev is read before setQuery, so it is the match the user was on
                                // before typing. Navigation targets the first match of the new
                                // query, not currentIndex, and only when that match is in a
                                // different paragraph or there was no previous match. For example,
                                // if the old current match was in paragraph 3 and the new first
                                // match is in paragraph 5, the bar calls onNavigateTo(5). If the
                                // new first match is also in paragraph 3, it does not scroll.
                                onNavigateTo(cur.paragraphIndex)
                            }
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            controller.next()?.let(onNavigateTo)
                        }),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                    )
                }
                // 仅在有查询词时显示小 × 清空按钮
                if (controller.query.isNotEmpty()) {
                    // Clearing calls setQuery directly and bypasses onValueChange, so emptying the
                    // query never triggers navigation.
                    IconButton(
                        onClick = { controller.setQuery("") },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.cancel),
                            contentDescription = "清空",
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // 计数+导航区
            val statusText = when {
                // With no query the counter shows nothing. Otherwise it shows the current match as
                // 1-based: currentIndex 0 with 7 matches shows "1/7".
                !controller.hasQuery -> ""
                controller.totalMatches == 0 -> "无结果"
                else -> "${controller.currentIndex + 1}/${controller.totalMatches}"
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.labelSmall,
                color = if (controller.totalMatches == 0) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f) else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 2.dp),
            )
            // The arrows are disabled when there are zero matches. When next or previous returns
            // null, onNavigateTo is not called.
            val canNav = controller.totalMatches > 0
            IconButton(
                onClick = { controller.previous()?.let(onNavigateTo) },
                modifier = Modifier
                    .alpha(0.8f)
                    .size(40.dp),
                enabled = canNav,
            ) {
                Icon(
                    painter = painterResource(R.drawable.arrow_up),
                    contentDescription = "上一个",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                )
            }
            IconButton(
                onClick = { controller.next()?.let(onNavigateTo) },
                modifier = Modifier
                    .alpha(0.8f)
                    .size(40.dp),
                enabled = canNav,
            ) {
                Icon(
                    painter = painterResource(R.drawable.arrow_down),
                    contentDescription = "下一个",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                )
            }
            // Closing is left entirely to onDismiss. The bar itself neither clears the query nor
            // resets the controller.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .alpha(0.8f)
                    .size(40.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.cancel),
                    contentDescription = "关闭",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                )
            }
        }
    }
}
