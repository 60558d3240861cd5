/*
 * Draws the article detail screen's top bar, its bottom action bar and a body font size picker,
 * all reading state from and sending actions to an ArticleDetailViewModel. The top bar has two
 * layouts, picked by viewModel.isParagraphEditActive: a normal layout with back, title, category
 * and share, and a paragraph-edit layout with back, title, undo, redo and save. Both layouts share
 * local state. The normal layout measures its own height and title width, and the edit layout
 * reuses those numbers to keep the same bar height and to pick a title size. Tapping or
 * long-pressing the title opens popups for the full title or a copy menu.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.aiwriter.ui.theme.DetailFontSize
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Titles longer than this are cut to this many characters plus an ellipsis, and tapping such a
 * title opens the full-title popup.
 */
private const val DETAIL_TITLE_DISPLAY_MAX_CHARS = 40
/**
 * Font size used in edit mode when the title overflows one line but the two-line fitted size is
 * still the full style size.
 */
private const val EDIT_TITLE_MAX_FONT_SIZE = 14f
/**
 * Line height is this multiple of font size, both when measuring and when drawing, so measured
 * lines match the drawn ones.
 */
private const val TITLE_LINE_HEIGHT_RATIO = 1.5f
/**
 * Lower bound of the two-line font fitting search; below this the title is ellipsized instead of
 * shrunk further.
 */
private const val TITLE_MIN_FONT_SIZE = 8f
/**
 * Bar height used in edit mode before the normal layout has ever been measured, since titleHeight
 * starts at 0.
 */
private val EDIT_TOP_BAR_FALLBACK_HEIGHT = 49.dp

/**
 * Picks its layout from viewModel.isParagraphEditActive on each recomposition. Popup and
 * measurement state lives in remember, so it survives switching between modes but not leaving
 * composition.
 */
@Composable
fun ArticleDetailTopBar(
    viewModel: ArticleDetailViewModel,
    onBack: () -> Unit,
    onNavigateToSampleEssays: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showTitleMenu by remember { mutableStateOf(false) } // 长按标题后的复制菜单
    // Long-press offset relative to the element that has the gesture detector: the title Text in
    // edit mode, the whole title Row in normal mode.
    var titleTouchPosition by remember { mutableStateOf(Offset.Zero) }
    var titleWindowPos by remember { mutableStateOf(Offset.Zero) } // 标题区域在窗口中的位置
    var showFullTitle by remember { mutableStateOf(false) } // 是否弹出完整标题
    var titleHasOverflow by remember { mutableStateOf(false) } // 编辑模式下标题是否溢出

    val isParagraphEditActive: Boolean = viewModel.isParagraphEditActive
    val article = viewModel.article

    // Shows a fixed fallback label while the article is null.
    val displayTitle = article?.displayTitle() ?: "文章详情"
    // A 45-character title becomes its first 40 characters plus "…", 41 characters in all.
    val truncatedTitle = if (displayTitle.length > DETAIL_TITLE_DISPLAY_MAX_CHARS) {
        displayTitle.take(DETAIL_TITLE_DISPLAY_MAX_CHARS) + "…"
    } else {
        displayTitle
    }
    val titleStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight(600))
    val titleFontSizeSp = titleStyle.fontSize.value
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Written only while the normal layout is showing, so edit mode keeps the last normal height
    // instead of measuring its own fixed height.
    var titleHeight by remember { mutableStateOf(0f) } // 顶栏实际高度（px）
    var titleWidth by remember { mutableStateOf(0f) } // 正常模式标题区域宽度
    var editTitleWidth by remember { mutableStateOf(0f) } // 编辑模式标题区域宽度

    // 正常模式：求两行内能完整显示标题的最大字号（不小于 TITLE_MIN_FONT_SIZE）
    val fittedFontSize = remember(truncatedTitle, titleWidth, titleFontSizeSp, measurer) {
        // Lays out the title at the given size, with line height scaled by
        // TITLE_LINE_HEIGHT_RATIO, at most two lines and the measured width, and reports whether
        // nothing was cut off.
        fun fitsTwoLines(fontSize: Float): Boolean = !measurer.measure(
            text = AnnotatedString(truncatedTitle),
            style = titleStyle.copy(
                fontSize = fontSize.sp,
                lineHeight = (TITLE_LINE_HEIGHT_RATIO * fontSize).sp,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            constraints = Constraints(maxWidth = titleWidth.toInt()),
        ).hasVisualOverflow

        // Before the first layout titleWidth is 0, so the full style size is used rather than
        // measuring against a zero width.
        if (titleWidth <= 0f || fitsTwoLines(titleFontSizeSp)) {
            titleFontSizeSp
        } else if (!fitsTwoLines(TITLE_MIN_FONT_SIZE)) {
            TITLE_MIN_FONT_SIZE
        } else {
            // 二分查找
            var low = TITLE_MIN_FONT_SIZE
            var high = titleFontSizeSp
            // Six halvings narrow the range to 1/64 of its width; with a 16sp style the 8..16
            // range ends within 0.125sp.
            repeat(6) {
                val mid = (low + high) / 2f
                if (fitsTwoLines(mid)) low = mid else high = mid
            }
            // low starts at the minimum, which is known to fit, and only moves to sizes that fit,
            // so it is always a size that fits.
            low
        }
    }
    // Edit mode pins the Column to the height the normal layout last had, so switching modes does
    // not make the bar jump.
    val editBarHeight = if (titleHeight > 0f) with(density) { titleHeight.toDp() } else EDIT_TOP_BAR_FALLBACK_HEIGHT

    // 编辑模式：标题在单行内能否完整显示
    var fontSize = titleFontSizeSp
    // Despite its name this is a Boolean: true when the title fits one line at the full style size
    // in the edit-mode width, or when that width has not been measured yet.
    val titleFontSize = remember(truncatedTitle, editTitleWidth, titleFontSizeSp, measurer) {
        if (editTitleWidth <= 0f) true else {
            !measurer.measure(
                text = AnnotatedString(truncatedTitle),
                style = titleStyle.copy(
                    fontSize = titleFontSizeSp.sp,
                    lineHeight = (titleFontSizeSp * TITLE_LINE_HEIGHT_RATIO).sp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = editTitleWidth.toInt()),
            ).hasVisualOverflow
        }
    }
    // The font shrinks only when one line overflows. If the title fit two lines at full size
    // (fittedFontSize equals the style size), 14sp is used; otherwise the smaller two-line fitted
    // size is reused.
    if (!titleFontSize) fontSize = if (fittedFontSize >= titleFontSizeSp) EDIT_TITLE_MAX_FONT_SIZE else fittedFontSize

    // 编辑模式标题最大行数：按可用高度计算，限制在 1..2 行
    val titleMaxLines = run {
        // 减 1dp，避免浮点误差多算一行
        val availableHeight = editBarHeight.value - 1f
        val fontScale = density.fontScale
        // Treats sp as dp times fontScale. Example: a 49dp bar gives 48dp; at 16sp and scale 1.0 a
        // line is 24dp, so 2 lines fit; at scale 1.3 a line is 31.2dp, so only 1 fits.
        val lineHeight = TITLE_LINE_HEIGHT_RATIO * fontSize * fontScale
        val fitLines = (availableHeight / lineHeight).toInt()
        // Clamping keeps at least one line when even one line is taller than the bar, and at most
        // two lines when more would fit.
        fitLines.coerceIn(1, 2)
    }

    val clipboardManager = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current

    // 标题长按回调：标题非空时震动并弹出复制菜单
    val copyTitle = remember(viewModel, haptic) {
        { offset: Offset ->
            val titleToCopy = viewModel.article?.let { art ->
                if (art.done == -1 && art.title.isBlank()) art.draftTitle else art.title
            } ?: ""
            // A blank title (a draft title is used for done == -1 articles with a blank title)
            // gives no haptic feedback and no menu.
            if (titleToCopy.isNotBlank()) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // Stored with the menu flag so the position provider can add it to titleWindowPos.
                titleTouchPosition = offset
                showTitleMenu = true
            }
        }
    }
    // 标题点击回调：标题过长或编辑模式下标题溢出时弹出完整标题
    val handleTitleClick = remember(displayTitle, isParagraphEditActive) {
        {
            // Reads titleHasOverflow at tap time, so the latest text layout result decides; in
            // normal mode only the 40-character limit counts.
            if (displayTitle.length > DETAIL_TITLE_DISPLAY_MAX_CHARS || (isParagraphEditActive && titleHasOverflow)) {
                showFullTitle = true
            }
        }
    }

    val appColors = LocalAppColors.current

    Surface(color = appColors.topBarBg) {
        // Height is fixed only in edit mode, where the title Row uses weight(1f) to fill it above
        // the divider.
        Column(
            modifier = Modifier
                .then(if (isParagraphEditActive) Modifier.height(editBarHeight) else Modifier)
                .onGloballyPositioned { coords ->
                    // 仅在正常模式下记录顶栏高度，供编辑模式沿用
                    if (!isParagraphEditActive) titleHeight = coords.size.height.toFloat()
                },
        ) {
            // The edit layout's title Text is the gesture target and the position reference for
            // the copy menu.
            if (isParagraphEditActive) {
                // ── 编辑模式：标题 + 撤销/重做 + 保存 ──
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = 12.dp, end = 4.dp),
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(32.dp, 48.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        truncatedTitle,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 4.dp)
                            .onGloballyPositioned { coords ->
                                titleWindowPos = coords.positionInWindow()
                                // Skipping zero widths keeps the last real width, so the one-line
                                // fit check is not reset to "fits" during a transient empty
                                // layout.
                                if (coords.size.width > 0) editTitleWidth = coords.size.width.toFloat()
                            }
                            .pointerInput(displayTitle) { detectTapGestures(onTap = { handleTitleClick() }, onLongPress = copyTitle) },
                        style = titleStyle.copy(fontSize = fontSize.sp, lineHeight = (TITLE_LINE_HEIGHT_RATIO * fontSize).sp),
                        color = if (viewModel.article?.isUntitled() == true) {
                            // Untitled articles show their title dimmed.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                        } else {
                            Color.Unspecified
                        },
                        onTextLayout = { titleHasOverflow = it.hasVisualOverflow },
                        maxLines = titleMaxLines, overflow = TextOverflow.Ellipsis,
                    )
                    // Undo and redo tints come from the canUndo and canRedo flags, which also
                    // drive each button's enabled state.
                    val enabledIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                    val disabledIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f)
                    val canUndo = viewModel.canUndoParagraphEdit
                    val canRedo = viewModel.canRedoParagraphEdit
                    // Both buttons read the view model's undo and redo availability on every
                    // recomposition, so they enable and disable as edits change.
                    IconButton(onClick = { viewModel.undoParagraphEdit() }, modifier = Modifier.size(38.4.dp), enabled = canUndo) {
                        Icon(
                            Icons.AutoMirrored.Filled.Undo,
                            contentDescription = "撤销",
                            modifier = Modifier.size(19.2.dp),
                            tint = if (canUndo) enabledIconColor else disabledIconColor,
                        )
                    }
                    IconButton(onClick = { viewModel.redoParagraphEdit() }, modifier = Modifier.size(38.4.dp), enabled = canRedo) {
                        Icon(
                            Icons.AutoMirrored.Filled.Redo,
                            contentDescription = "重做",
                            modifier = Modifier.size(19.2.dp),
                            tint = if (canRedo) enabledIconColor else disabledIconColor,
                        )
                    }
                    // 右侧留白
                    Spacer(Modifier.width(19.2.dp))
                    // Save counts as available only when the edited text differs from the
                    // original, is not blank, and no save is already running.
                    val hasDifference = viewModel.let {
                        it.editingArticleContent != it.editingParagraphOriginal && it.editingArticleContent.isNotBlank() && !it.isEditingParagraph
                    }
                    // Filled with the primary color when a save is possible or running. It is
                    // clickable only in the first case, so it cannot be tapped twice during a
                    // save.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (hasDifference || viewModel.isEditingParagraph) MaterialTheme.colorScheme.primary else Color.Transparent
                            )
                            .clickable(enabled = hasDifference) {
                                // Reached only when hasDifference is true, so the view model is
                                // never asked to confirm unchanged or blank content.
                                viewModel.confirmEditParagraph()
                            }
                            .padding(horizontal = 16.dp, vertical = 3.dp),
                    ) {
                        // While isEditingParagraph is true the label is replaced by a spinner;
                        // hasDifference is false then, so the box is not clickable.
                        if (viewModel.isEditingParagraph) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                "保存",
                                color = if (hasDifference) MaterialTheme.colorScheme.onPrimary else Color(0xFF666666),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
            else {
                // ── 正常模式：返回键 + 标题 ──
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(start = 12.dp, end = 4.dp)
                        .onGloballyPositioned { coords -> titleWindowPos = coords.positionInWindow() }
                        .pointerInput(displayTitle) { detectTapGestures(onTap = { handleTitleClick() }, onLongPress = copyTitle) },
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(32.dp, 48.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    // Only this Column's width feeds fittedFontSize; it excludes the back and
                    // share buttons and the end padding.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 4.dp)
                            .onGloballyPositioned { coords ->
                                if (!isParagraphEditActive && coords.size.width > 0) titleWidth = coords.size.width.toFloat()
                            },
                    ) {
                        Text(
                            truncatedTitle,
                            color = if (viewModel.article?.isUntitled() == true) {
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                            } else {
                                Color.Unspecified
                            },
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = titleStyle.copy(
                                fontSize = fittedFontSize.sp,
                                lineHeight = (TITLE_LINE_HEIGHT_RATIO * fittedFontSize).sp,
                            ),
                        )
                        if (viewModel.profileName.isNotBlank()) {
                            // Free-category articles show the category as plain text; the others
                            // make it a link that passes the article's profileId, and a null
                            // profileId makes the tap do nothing.
                            val isFree = viewModel.article?.isFree == 1
                            Text(
                                "类别: " + viewModel.profileName,
                                modifier = if (isFree) Modifier else Modifier.clickable {
                                    viewModel.article?.profileId?.let { onNavigateToSampleEssays(it) }
                                },
                                color = if (isFree) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The share button is drawn only once an article exists, and it stays disabled
                    // for done == -1 articles and until details are loaded.
                    viewModel.article?.let { art ->
                        IconButton(
                            onClick = {
                                scope.launch(Dispatchers.IO) {
                                    // Runs off the main thread on the IO dispatcher within the
                                    // composition's scope, so it is cancelled when the top bar
                                    // leaves composition.
                                    context.shareArticleAsText(viewModel)
                                }
                            },
                            modifier = Modifier.alpha(0.8f),
                            enabled = art.done != -1 && viewModel.isDetailLoaded,
                        ) {
                            Icon(Icons.Filled.Share, contentDescription = null)
                        }
                    }
                }
            }
            // Drawn in both modes; in edit mode it takes its place inside the fixed bar height.
            HorizontalDivider(thickness = 1.dp, color = appColors.topBarDivider)
        }

        // 点击标题时弹出完整标题
        if (showFullTitle) {
            // Placed below the recorded normal bar height plus an 8dp gap, converted to pixels; it
            // is focusable, so outside taps and back dismiss it.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, titleHeight.toInt() + with(density) { 8.dp.roundToPx() }),
                onDismissRequest = { showFullTitle = false },
                properties = PopupProperties(focusable = true),
            ) {
                // A tap anywhere on the card closes it; the no-indication clickable shows no
                // ripple.
                Surface(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .widthIn(max = 320.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showFullTitle = false },
                    shape = RoundedCornerShape(8.dp),
                    color = appColors.menuBg,
                    shadowElevation = 8.dp,
                ) {
                    Text(
                        text = displayTitle,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }

        // 长按标题弹出复制菜单，定位在按下的位置
        if (showTitleMenu) {
            // Ignores the anchor bounds and places the menu's top-left corner at the press point
            // in window coordinates. It reads the state values at each placement, so it needs no
            // remember keys.
            val positionProvider = remember {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset = IntOffset(
                        (titleWindowPos.x + titleTouchPosition.x).toInt(),
                        (titleWindowPos.y + titleTouchPosition.y).toInt(),
                    )
                }
            }
            // Not focusable, so dismissal relies on onDismissRequest for outside taps.
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { showTitleMenu = false },
            ) {
                Surface(shape = RoundedCornerShape(4.dp), color = appColors.menuBg, shadowElevation = 8.dp) {
                    Column(modifier = Modifier.width(IntrinsicSize.Max).padding(vertical = 8.dp)) {
                        // The copied text is worked out again at click time with the same
                        // draft-title rule as copyTitle, so it reflects the article as it is when
                        // copied.
                        DropdownMenuItem(
                            text = { Text("复制") },
                            onClick = {
                                showTitleMenu = false
                                val art = viewModel.article
                                val titleToCopy = art?.let { if (it.done == -1 && it.title.isBlank()) it.draftTitle else it.title } ?: ""
                                clipboardManager.setText(AnnotatedString(titleToCopy))
                                ToastHelper.show(context, "标题已复制")
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing while the article is null. Otherwise it shows the regenerate and more buttons and,
 * for non-imported articles, an AI-content notice.
 */
@Composable
fun ArticleDetailBottomBar(viewModel: ArticleDetailViewModel) {
    val article = viewModel.article ?: return

    val ac = LocalAppColors.current
    val bg = ac.bottomBarBg

    Column(modifier = Modifier.background(bg)) {
        HorizontalDivider(thickness = 1.dp, color = ac.topBarDivider)
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.TopStart) {
            // navigationBarsPadding lifts the buttons above the navigation bar and leaves the
            // inset strip free for the notice drawn over it in the Box.
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(start = 23.dp, top = 2.dp, end = 23.dp, bottom = 1.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 重新生成：按下时缩放到 0.95
                val regenInteraction = remember { MutableInteractionSource() }
                val isRegenPressed by regenInteraction.collectIsPressedAsState()
                // Each button shrinks to 95% while pressed using a spring animation driven by its
                // own interaction source, which is also handed to the button so presses are
                // reported.
                val regenScale by animateFloatAsState(targetValue = if (isRegenPressed) 0.95f else 1f, animationSpec = spring())
                // Disabled until details load, while a paragraph is being edited, and while a
                // paragraph result is pending.
                OutlinedButton(
                    onClick = { viewModel.showRegenerate() },
                    modifier = Modifier.scale(regenScale),
                    enabled = viewModel.isDetailLoaded && !(viewModel.isParagraphEditActive) && !viewModel.isAwaitingParagraphResult,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                    border = BorderStroke(1.dp, Color(0xFFCCCCCC)), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                    interactionSource = regenInteraction,
                ) {
                    Text("重新生成")
                }
                // 更多操作：按下时缩放到 0.95
                val moreInteraction = remember { MutableInteractionSource() }
                val isMorePressed by moreInteraction.collectIsPressedAsState()
                val moreScale by animateFloatAsState(targetValue = if (isMorePressed) 0.95f else 1f, animationSpec = spring())
                // Unlike regenerate, it stays enabled while a paragraph result is pending.
                OutlinedButton(
                    onClick = { viewModel.toggleMoreMenu() },
                    modifier = Modifier.scale(moreScale).onGloballyPositioned { coords ->
                        // 记录按钮中心 X（窗口坐标），供更多菜单定位
                        val pos = coords.positionInWindow()
                        // Stores the horizontal centre in window pixels for the more menu;
                        // size.width / 2 is integer division, so a 101px button adds 50.
                        viewModel.moreMenuAnchorX = pos.x + coords.size.width / 2
                    },
                    enabled = viewModel.isDetailLoaded && !(viewModel.isParagraphEditActive),
                    shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, Color(0xFFCCCCCC)), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                    interactionSource = moreInteraction,
                ) { Text("更多") }
            }
            // 非导入文章显示 AI 生成提示
            if (article.isImported != 1) {
                // Its height is tied to the navigation bar inset and it is aligned to the bottom
                // of the Box, so it sits in the strip below the buttons; imported articles
                // (isImported == 1) skip it.
                Text(
                    "内容由AI生成，注意核实",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsBottomHeight(WindowInsets.navigationBars)
                        .padding(bottom = 4.dp)
                        .fillMaxWidth()
                        .offset(y = (-2).dp),
                    color = Color(0xFFB0B0B0),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.5.sp),
                )
            }
        }
    }
}

/**
 * 详情正文字号切换入口：单击展开字号菜单，双击循环切换字号。
 */
@Composable
fun DetailFontSizeSwitcher(
    viewModel: ArticleDetailViewModel,
    /** 字号标签的右侧内边距 */
    labelEnd: Dp = 0.dp,
    /** 为 true 时（可切换的情况下）自动展开菜单 */
    autoOpenMenu: Boolean = false,
    /** 消费 autoOpenMenu 后通知外部复位 */
    onAutoOpenConsumed: () -> Unit = {},
    /** 菜单展开状态变化回调 */
    onMenuExpandedChange: (Boolean) -> Unit = {},
) {
    // Maps the view model's current body size in sp to a DetailFontSize entry for the label and
    // for the menu's selected mark.
    val current = DetailFontSize.fromSp(viewModel.detailBodyFontSize)
    // When false, clicks are disabled, the label fades to 0.12 alpha and the menu cannot show.
    val enabled = viewModel.canSwitchDetailBodyFontSize
    var expandedMenu by remember { mutableStateOf(false) }
    var isActive by remember { mutableStateOf(false) }
    // Three alpha levels: disabled 0.12, touched at least once 0.7, otherwise 0.27.
    val alpha = if (!enabled) 0.12f else if (isActive) 0.7f else 0.27f
    // 文本颜色过渡 (200ms tween)
    val textColor by animateColorAsState(
        targetValue = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha), animationSpec = androidx.compose.animation.core.tween(200), label = "detailFontSizeEntryColor")
    // Keyed on autoOpenMenu, so it runs when the flag changes; the menu opens only if switching is
    // allowed.
    androidx.compose.runtime.LaunchedEffect(autoOpenMenu) {
        if (autoOpenMenu) {
            if (enabled) {
                isActive = true; expandedMenu = true
            }
            // Called even when switching is disabled, so the caller can reset its flag in every
            // case.
            onAutoOpenConsumed()
        }
    }
    // Reports every change of the open state, including the initial false on first composition.
    androidx.compose.runtime.LaunchedEffect(expandedMenu) {
        onMenuExpandedChange(expandedMenu)
    }
    // Reports the menu as closed when the switcher leaves composition, so the caller is not left
    // thinking it is open.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { onMenuExpandedChange(false) }
    }
    // Because a double-click handler is set, a single tap opens the menu only after the double-tap
    // timeout passes, and a double tap cycles the size without opening it.
    androidx.compose.foundation.layout.Box(contentAlignment = Alignment.CenterEnd, modifier = Modifier.size(width = 30.dp, height = 24.dp)
        .clip(RoundedCornerShape(6.dp)).combinedClickable(
            enabled = enabled,
            onClick = { isActive = true; expandedMenu = true },
            onDoubleClick = { isActive = true; viewModel.cycleDetailBodyFontSize() },
        )) {
        Text(current.label, modifier = Modifier.padding(end = labelEnd), color = textColor, style = MaterialTheme.typography.bodySmall)
        // Shown only while both open and enabled, so losing enabled hides the menu even if
        // expandedMenu is still true.
        androidx.compose.material3.DropdownMenu(expanded = expandedMenu && enabled, onDismissRequest = { expandedMenu = false }, modifier = Modifier.width(96.dp),
            containerColor = LocalAppColors.current.menuBg,
            tonalElevation = 0.dp) {
            // Lists every DetailFontSize entry. The current one is shown in the primary color with
            // a check mark, and choosing any entry closes the menu before the size is set.
            DetailFontSize.entries.forEach { size ->
                val selected = size == current
                DropdownMenuItem(
                    text = { Text(size.label, color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) },
                    onClick = { expandedMenu = false; viewModel.setDetailBodyFontSize(size) },
                    trailingIcon = if (selected) {
                        { Icon(Icons.Filled.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}
