/*
 * Shows a detail section of info cards for one GeneratedArticle, reading fields from the article
 * and a materials list from ArticleDetailViewModel. Imported articles get a single notice card.
 * Any other article gets up to four optional cards: reference essays, key points, generation
 * requirements and cited materials, each separated by a 12dp spacer. The key-points and
 * requirements cards open a copy popup on long press. The popup is placed at the press point by
 * adding the text's window position, captured during layout, to the touch position captured by the
 * gesture detector.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * The opt-in is needed because FlowRow, used by the reference and material cards, is marked with
 * ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ArticleInfoCardsSection(
    article: GeneratedArticle,
    viewModel: ArticleDetailViewModel
) {
    // isImported is an integer flag, and only the value 1 takes the notice branch; every other
    // value falls into the else branch below. The notice card carries its own 12dp bottom padding
    // in place of the trailing spacer used by the other cards.
    if (article.isImported == 1) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            colors = CardDefaults.cardColors(containerColor = LocalAppColors.current.infoCardBg)
        ) {
            Text(
                text = "本文为外部投稿导入，不计入作品集",
                color = LocalAppColors.current.importedBadge,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(12.dp)
            )
        }
    } else {

    // These composition locals are read once here so the non-composable onClick and onLongPress
    // lambdas below can use them.
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // 引用文章
    if (article.referenceTitles.isNotEmpty() && article.isFree != 1) {
        // This card is composed only when there is at least one reference title and isFree is not
        // 1.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = LocalAppColors.current.infoCardBg)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "文风参照",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight(650),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // referenceTitles and referenceArticleIds are paired by position. If the id
                    // list is shorter, for example with 3 titles and 2 ids, the third title gets
                    // "" as its refId and still calls viewReferenceEssay with it.
                    article.referenceTitles.forEachIndexed { index, title ->
                        val refId = article.referenceArticleIds.getOrNull(index) ?: ""
                        // The title is wrapped in the two bracket characters given by the escapes.
                        // indication = null removes the press ripple, and each item remembers its
                        // own interaction source at its position in the loop.
                        Text(
                            text = "\u300a$title\u300b",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { viewModel.viewReferenceEssay(refId) }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    // 文章要点
    if (article.draftContent.isNotBlank()) {
        // These states are remembered inside the if block, so they reset whenever draftContent
        // turns blank and the card leaves composition. draftMenuOffset is local to the text, and
        // draftTextPos is in window coordinates.
        var draftMenuExpanded by remember { mutableStateOf(false) }
        var draftMenuOffset by remember { mutableStateOf(Offset.Zero) }
        var draftCardPos by remember { mutableStateOf(Offset.Zero) }
        var draftTextPos by remember { mutableStateOf(Offset.Zero) }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { draftCardPos = it.positionInWindow() },
            colors = CardDefaults.cardColors(containerColor = LocalAppColors.current.infoCardBg)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "文章要点",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight(650),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
                // heightIn comes before verticalScroll, so the 143dp cap limits the visible
                // viewport while longer text scrolls inside it. Both onGloballyPositioned and
                // pointerInput sit after verticalScroll, so they see the scrolled content. Its
                // window position moves up as it scrolls, while touch positions are in content
                // coordinates, so the two offsets cancel and the sum stays on the finger.
                Text(
                    text = article.draftContent,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .heightIn(max = 143.dp)
                        .verticalScroll(rememberScrollState())
                        .onGloballyPositioned { draftTextPos = it.positionInWindow() }
                        .pointerInput(Unit) {
                            // The long-press position is local to the scrolled text and is added to
                            // the text's window position to place the popup. pointerInput(Unit) never
                            // restarts the detector, which is fine because it only writes state.
                            detectTapGestures(
                                onLongPress = { pos ->
                                    draftMenuOffset = pos
                                    draftMenuExpanded = true
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            )
                        }
                )
            }
        }
        // The Popup exists in composition only while the flag is true, and clearing the flag from
        // either dismiss or a menu click removes it.
        if (draftMenuExpanded) {
            // This is remembered without keys because draftTextPos and draftMenuOffset are read
            // through their state delegates, so each calculatePosition call sees the latest
            // values. anchorBounds is ignored, and the position is built from window coordinates
            // instead.
            val caretProvider = remember {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize
                    ): IntOffset {
                        // x is clamped so the popup stays inside the window. With a window width
                        // of 1080, a popup width of 300 and a press at window x 940, x becomes
                        // 780. coerceAtLeast(0) keeps the upper bound from going below 0 when the
                        // popup is wider than the window, which would otherwise make coerceIn
                        // throw.
                        val x = (draftTextPos.x + draftMenuOffset.x).toInt()
                            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        // The popup opens below the press point if it fits, otherwise above it,
                        // floored at 0. With a window height of 2000, a popup height of 200 and py
                        // of 1900, 2100 exceeds 2000, so y becomes 1700.
                        val y = (draftTextPos.y + draftMenuOffset.y).toInt().let { py ->
                            if (py + popupContentSize.height <= windowSize.height) py
                            else (py - popupContentSize.height).coerceAtLeast(0)
                        }
                        return IntOffset(x, y)
                    }
                }
            }
            // onDismissRequest runs on an outside touch or back press and only clears the flag.
            Popup(
                popupPositionProvider = caretProvider,
                onDismissRequest = { draftMenuExpanded = false }
            ) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = LocalAppColors.current.menuBg,
                    shadowElevation = 8.dp
                ) {
                    // IntrinsicSize.Max sizes the column to its widest item, so the menu item does
                    // not stretch to the popup's maximum width.
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .padding(vertical = 8.dp)
                    ) {
                        // The click closes the menu first, then copies the whole draftContent
                        // rather than any selection, then shows a toast.
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.width(12.dp))
                                    Text("复制要点", style = MaterialTheme.typography.bodyMedium)
                                }
                            },
                            onClick = {
                                draftMenuExpanded = false
                                clipboardManager.setText(AnnotatedString(article.draftContent))
                                ToastHelper.show(context, "要点已复制")
                            }
                        )
                    }
                }
            }
        }
        // The trailing spacer is inside the if block, so no gap is left when the card is skipped.
        Spacer(Modifier.height(12.dp))
    }

    // 生成要求
    if (article.extraRule.isNotBlank()) {
        // These have the same roles as the draft states and reset when extraRule becomes blank.
        var ruleMenuExpanded by remember { mutableStateOf(false) }
        var ruleMenuOffset by remember { mutableStateOf(Offset.Zero) }
        var ruleCardPos by remember { mutableStateOf(Offset.Zero) }
        var ruleTextPos by remember { mutableStateOf(Offset.Zero) }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { ruleCardPos = it.positionInWindow() },
            colors = CardDefaults.cardColors(containerColor = LocalAppColors.current.infoCardBg)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "生成要求",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight(650),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
                // This uses the same modifier order as the key-points text, so the press-position
                // math holds, but with a smaller 90dp viewport cap.
                Text(
                    text = article.extraRule,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .heightIn(max = 90.dp)
                        .verticalScroll(rememberScrollState())
                        .onGloballyPositioned { ruleTextPos = it.positionInWindow() }
                        .pointerInput(Unit) {
                            // The detector stores the local press point and opens the menu; the
                            // haptic long-press pulse fires after the state is written.
                            detectTapGestures(
                                onLongPress = { pos ->
                                    ruleMenuOffset = pos
                                    ruleMenuExpanded = true
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            )
                        }
                )
            }
        }
        // This popup is independent of the draft popup, so both flags could be true at once if two
        // long presses happen without a dismiss in between.
        if (ruleMenuExpanded) {
            // This mirrors the draft provider, reading ruleTextPos and ruleMenuOffset through
            // their state delegates.
            val caretProvider = remember {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize
                    ): IntOffset {
                        // The clamping works as in the draft popup: x stays within 0 and
                        // windowSize.width minus the popup width, never below 0.
                        val x = (ruleTextPos.x + ruleMenuOffset.x).toInt()
                            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        // The popup flips above the press point only when placing it below would
                        // pass the window's bottom edge.
                        val y = (ruleTextPos.y + ruleMenuOffset.y).toInt().let { py ->
                            if (py + popupContentSize.height <= windowSize.height) py
                            else (py - popupContentSize.height).coerceAtLeast(0)
                        }
                        return IntOffset(x, y)
                    }
                }
            }
            Popup(
                popupPositionProvider = caretProvider,
                onDismissRequest = { ruleMenuExpanded = false }
            ) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = LocalAppColors.current.menuBg,
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .padding(vertical = 8.dp)
                    ) {
                        // Only extraRule is copied here, and the menu closes before the clipboard
                        // write and the toast.
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.width(12.dp))
                                    Text("复制要求", style = MaterialTheme.typography.bodyMedium)
                                }
                            },
                            onClick = {
                                ruleMenuExpanded = false
                                clipboardManager.setText(AnnotatedString(article.extraRule))
                                ToastHelper.show(context, "要求已复制")
                            }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    // 引用素材
    if (viewModel.articleMaterials.isNotEmpty()) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = LocalAppColors.current.infoCardBg)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "引用资料",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight(650),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Each material passes its own id to viewReferenceMaterial, so unlike the
                    // reference-essay card no index pairing is involved. The title gets the same
                    // bracket escapes and no ripple.
                    viewModel.articleMaterials.forEach { mat ->
                        Text(
                            text = "\u300a${mat.title}\u300b",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { viewModel.viewReferenceMaterial(mat.id) }
                        )
                    }
                }
            }
        }
        // This spacer closes the last card, so the section always ends with a 12dp gap whenever
        // materials are shown.
        Spacer(Modifier.height(12.dp))
    }
    } // end else (非导入文章的卡片)
}
