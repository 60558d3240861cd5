/*
 * Shows the materials that MaterialViewModel holds for one profile, and lets the user upload a
 * plain-text, Word or PDF file through the system document picker, tick items and view or delete a
 * single item. The screen reads all of its list, loading, upload, delete and error state from the
 * view model on each recomposition and sends user actions back to it; it keeps only scroll and
 * scrollbar state itself. Call order matters in three places: init(profileId) runs before anything
 * is listed, confirmSelection runs before onBack, and errorMessage is reset after its toast is
 * shown. MaterialItem draws each row and keeps that row's own menu visibility and touch point. It
 * hands gestures to TapGestureHandler and the menu body to DeleteMenuContent.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.util.TimeUtils
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.ui.components.MaterialContentViewDialog
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper

// 资料夹 Screen
@Composable
fun MaterialListScreen(
    profileId: String,
    viewModel: MaterialViewModel = viewModel(),
    onBack: () -> Unit,
    onDismiss: () -> Unit = {},
    title: String = "资料夹",
    selectionMode: Boolean = false,
    videoWidth: Float = 0f,
    videoHeight: Float = 0f
) {
    // Needed by uploadFile, which reads the picked document, and by ToastHelper for error
    // messages.
    val context = LocalContext.current
    // Taken once here and passed down to every row's gesture handler, so rows do not each read the
    // composition local.
    val haptic = LocalHapticFeedback.current

    // 初始化 profileId
    LaunchedEffect(profileId) {
        // Keyed on profileId, so init runs once per profile and again only when the screen is
        // shown for a different profile, not on every recomposition.
        viewModel.init(profileId)
    }

    // 拦截返回按钮，返回上一页
    BackHandler { onBack() }

    // OpenDocument hands back null when the user cancels the picker, so only a real Uri reaches
    // uploadFile.
    val documentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { selectedUri: Uri? ->
        selectedUri?.let { viewModel.uploadFile(context, it) }
    }

    // Created outside the loading, empty and list branches, so the scroll position survives while
    // the screen switches between them.
    val listState = rememberLazyListState()

    // The content Box below applies the Scaffold's padding, so the list is not drawn under the top
    // or bottom bar.
    Scaffold(
        topBar = {
            Surface(
                color = LocalAppColors.current.dialogBg
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(start = 4.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // weight(1f) makes the title take all the free width, which pushes the
                        // upload button to the end of the row.
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp, end = 4.dp)
                        )
                        // The MIME types limit the picker to plain text, .docx and PDF. While
                        // isUploading is true the button is disabled, so a second picker cannot
                        // start during an upload.
                        IconButton(
                            onClick = {
                                documentLauncher.launch(
                                    arrayOf(
                                        "text/plain",
                                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                        "application/pdf"
                                    )
                                )
                            },
                            enabled = !viewModel.isUploading
                        ) {
                            Icon(
                                imageVector = Icons.Default.AddCircleOutline,
                                contentDescription = stringResource(R.string.action_upload_material)
                            )
                        }
                    }
                    // The divider sits inside the same Surface, so it shares the top bar's
                    // background.
                    HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
                }
            }
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LocalAppColors.current.dialogBg)
            ) {
                HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
                // When selectionMode is true there are no checkboxes, so only a close button is
                // offered. Otherwise there are two equal-width buttons that either leave or commit
                // the ticked items.
                if (selectionMode) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Leaves through the same onBack path as the system back key.
                        TextButton(onClick = onBack) {
                            Text(stringResource(R.string.btn_close))
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Calls onBack only. It never calls confirmSelection, so the ticks are not
                        // committed through this button.
                        OutlinedButton(
                            onClick = onBack,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, Color(0xFFCCCCCC))
                        ) { 
                             Text(
                                text = stringResource(R.string.btn_select_none),
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        // confirmSelection runs before onBack, so the view model records the
                        // choice before the screen is left.
                        OutlinedButton(
                            onClick = {
                                viewModel.confirmSelection()
                                onBack()
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, Color(0xFFCCCCCC))
                        ) { 
                                Text(
                                    text = stringResource(R.string.btn_select_all),
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelMedium
                                )
                         }
                     }
                 }
             }
         },
         containerColor = LocalAppColors.current.dialogBg
     ) { padding ->
         val interactionSource = remember { MutableInteractionSource() }

         // Tapping empty space clears focusedId, which removes the row highlight. With indication
         // null and its own interaction source, this tap shows no ripple over the whole area.
         Box(
             modifier = Modifier
                 .fillMaxSize()
                 .padding(padding)
                 .clickable(
                     interactionSource = interactionSource,
                     indication = null,
                     onClick = { viewModel.clearFocusedId() }
                 ),
             contentAlignment = Alignment.TopStart
         ) {
             // The spinner covers the area only on a first load. A reload while items already
             // exist keeps the list on screen.
             if (viewModel.isLoading && viewModel.materials.isEmpty()) {
                 Box(
                     modifier = Modifier.fillMaxSize(),
                     contentAlignment = Alignment.Center
                 ) { CircularProgressIndicator() }
             } else if (viewModel.materials.isEmpty()) {
                 // Reached when loading has finished, or never started, and the list is still
                 // empty.
                 Box(
                     modifier = Modifier.fillMaxSize(),
                     contentAlignment = Alignment.Center
                 ) {
                     Text(
                         text = "暂无资料，点击右上角 + 上传",
                         style = MaterialTheme.typography.bodyMedium,
                         color = MaterialTheme.colorScheme.onSurfaceVariant,
                         textAlign = TextAlign.Center
                     )
                 }
             } else {
                 // Scrollbar for material list
                 var isMaterialScrolling by remember { mutableStateOf(false) }
                 // Fades the scrollbar between hidden (0) and visible (1) over 300 ms.
                 val materialScrollbarAlpha by androidx.compose.animation.core.animateFloatAsState(
                     targetValue = if (isMaterialScrolling) 1f else 0f,
                     animationSpec = androidx.compose.animation.core.tween(300)
                 )
                 // Every change of index or offset cancels the running effect and starts a new
                 // one. The flag therefore stays true until 1500 ms after the last scroll
                 // movement, and only then does the bar fade out.
                 LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
                     isMaterialScrolling = true
                     kotlinx.coroutines.delay(1500)
                     isMaterialScrolling = false
                 }
                 Box(
                     modifier = Modifier
                         .fillMaxSize()
                 ) {
                     LazyColumn(
                         modifier = Modifier
                             .fillMaxSize(),
                         state = listState,
                         contentPadding = PaddingValues(bottom = 16.dp) // 底部留白
                     ) {
                         // Keying by id keeps each row's remembered menu state and press offset
                         // with the same material when items are added, removed or reordered.
                         items(viewModel.materials, key = { it.id }) { material ->
                             MaterialItem(
                                 material = material,
                                 viewModel = viewModel,
                                 haptic = haptic,
                                 selectionMode = selectionMode
                             )
                         }
                     }
                     // Scrollbar overlay (positioned over the Box, not the LazyColumn)
                     if (materialScrollbarAlpha > 0f && listState.layoutInfo.totalItemsCount > 0) {
                         // Viewport height in pixels, which is both the track length and the
                         // visible part of the content.
                         val totalHeight = listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
                         // Bottom edge of the last visible item. It exceeds the viewport only when
                         // that item is cut off. With no visible items it falls back to the
                         // viewport height, so the check below fails and no thumb is drawn.
                         val estimatedTotal = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                             ?.let { it.offset + it.size } ?: totalHeight
                         if (estimatedTotal > totalHeight) {
                             // The offset is estimated from the first visible index and its scroll
                             // offset, using the average visible item size, and kept within 0..1.
                             val visibleItems = listState.layoutInfo.visibleItemsInfo
                             // maxOf(1, …) keeps the division away from zero. Example: three
                             // visible items of 90, 100 and 110 px give an average of 100 px.
                             val avgItemSize = visibleItems.sumOf { it.size }.toFloat() / maxOf(1, visibleItems.size)
                             // Example: first visible index 10 with 40 px scrolled into it, at an
                             // average of 100 px, gives 10*100+40 = 1040 px scrolled.
                             val scrolledPx = listState.firstVisibleItemIndex * avgItemSize + listState.firstVisibleItemScrollOffset
                             // Example: 50 items at an average of 100 px gives an estimated
                             // content height of 5000 px.
                             val contentPx = listState.layoutInfo.totalItemsCount * avgItemSize
                             // Example: with an 800 px viewport the scrollable distance is
                             // 5000-800 = 4200, so the fraction is 1040/4200 ≈ 0.248. The 1f floor
                             // avoids dividing by zero or a negative number when the content
                             // barely overflows.
                             val scrollFraction = (scrolledPx / maxOf(1f, contentPx - totalHeight)).coerceIn(0f, 1f)
                             val density = LocalDensity.current
                             // The thumb never gets shorter than 36dp, so it stays visible when the
                             // overflow is large.
                             val scrollbarHeight = (totalHeight.toFloat() / estimatedTotal.toFloat() * totalHeight.toFloat()).coerceAtLeast(with(density) { 36.dp.toPx() })
                             // Free track length the thumb can move through. Example: viewport 800
                             // and estimatedTotal 900 give a thumb of 800/900*800 ≈ 711 px,
                             // leaving a range of about 89 px.
                             val range = totalHeight.toFloat() - scrollbarHeight
                             // Continuing the example: 0.248*89 gives a thumb top about 22 px
                             // below the top of the viewport.
                             val offsetPx = scrollFraction * range
                             // The thumb is drawn in the outer Box at TopEnd, and top padding
                             // converted from pixels moves it down. Its colour alpha peaks at 0.3,
                             // scaled by the fade animation.
                             Box(
                                 modifier = Modifier
                                     .align(Alignment.TopEnd)
                                     .padding(top = with(density) { offsetPx.toDp() }, end = 2.dp)
                                     .width(3.dp)
                                     .height(with(density) { scrollbarHeight.toDp() })
                                     .clip(RoundedCornerShape(2.dp))
                                     .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = materialScrollbarAlpha * 0.3f))
                             )
                         }
                     }
                 }
             }

             // 上传状态配上一个 Loading 提示
             if (viewModel.isUploading) {
                 // Drawn after the list in the same Box, so it sits on top and dims the whole
                 // content area with 30% black while an upload is running.
                 Box(
                     modifier = Modifier
                         .fillMaxSize()
                         .background(Color.Black.copy(alpha = 0.3f)),
                     contentAlignment = Alignment.Center
                 ) {
                     Surface(
                         shape = RoundedCornerShape(8.dp),
                         color = LocalAppColors.current.dialogBg
                     ) {
                         Row(
                             modifier = Modifier.padding(16.dp),
                             verticalAlignment = Alignment.CenterVertically
                         ) {
                             CircularProgressIndicator(modifier = Modifier.size(24.dp))
                             Spacer(modifier = Modifier.width(16.dp))
                             // The spinner and the text share one row inside a small rounded card
                             // at the centre of the dimmed area.
                             Text(stringResource(R.string.material_uploading))
                         }
                     }
                 }
             }
         }
     }

    // 删除确认
    if (viewModel.showDeleteDialog) {
        // Shown while the view model's showDeleteDialog flag is set. The dialog only relays the
        // user's choice back to the view model.
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmDelete() },
                    enabled = !viewModel.isDeleting,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) {
                    // While a delete is in progress, a small spinner appears before the label and
                    // both buttons are disabled. This stops a second confirm or a cancel in the
                    // middle of the delete.
                    if (viewModel.isDeleting) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // Uses the theme's error colour to mark the action as destructive.
                    Text("删除", color = MaterialTheme.colorScheme.error) 
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDeleteDialog() },
                    enabled = !viewModel.isDeleting,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) { 
                    // Cancelling goes through the same dismissDeleteDialog call as tapping outside
                    // the dialog.
                    Text(stringResource(R.string.btn_cancel)) 
                }
            },
            title = {
                Text(stringResource(R.string.material_delete_title))
            },
            text = {
                Text("确定要删除资料「" + viewModel.materialToDeleteTitle + "」吗？")
            }
        )
    }

    // 查看资料内容弹窗
    val viewing = viewModel.viewingMaterial
    // viewingMaterial is first copied into a local val so that it can be smart-cast to non-null.
    // The dialog needs both the flag and a material.
    if (viewModel.showViewDialog && viewing != null) {
        // A missing title falls back to a fixed caption, and missing content to an empty text.
        // isLoading covers the fetch of the full material. The size comes from videoWidth and
        // videoHeight, which default to 0f.
        MaterialContentViewDialog(
            title = viewing.title ?: "引用资料内容",
            content = viewing.content ?: "",
            isLoading = viewModel.isFetchingMaterialDetail,
            onDismiss = { viewModel.dismissViewDialog() },
            width = videoWidth,
            height = videoHeight
        )
    }

    // The effect is keyed on the message text, so each new message shows one toast. Setting
    // errorMessage back to null takes the effect out of composition, so the same text shows again
    // if it is reported a second time.
    viewModel.errorMessage?.let { msg ->
        LaunchedEffect(msg) {
            // The toast is shown before the message is cleared, so clearing it cannot cancel the
            // effect before the user is told.
            ToastHelper.show(context, msg)
            viewModel.errorMessage = null
        }
    }
}

/** 资料列表项：勾选框、标题与时间；点按勾选，长按弹出查看/删除菜单（DeleteMenuContent）。 */
@Composable
private fun MaterialItem(
    material: Material,
    viewModel: MaterialViewModel,
    haptic: HapticFeedback,
    selectionMode: Boolean
) {
    // One menu flag per row. Rows are keyed by id, so the flag stays with its material.
    val showDeleteMenu = remember { mutableStateOf(false) }
    // Touch position in pixels, written by the long-press handler before it opens the menu.
    val pressOffset = remember { mutableStateOf(Offset.Zero) }
    // The divider is drawn above every row, the first one included, so it separates the list from
    // the top bar as well.
    HorizontalDivider(thickness = 0.3.dp, color = LocalAppColors.current.topBarDivider)
    Box(contentAlignment = Alignment.TopStart) {
        // A highlight background is drawn only for the row whose id matches focusedId. The padding
        // comes after pointerInput, so the padded area also takes touches.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (viewModel.focusedId == material.id) Modifier.background(LocalAppColors.current.listItemSelectedBg)
                    else Modifier
                )
                .pointerInput(material.id, TapGestureHandler(haptic, viewModel, material, pressOffset, showDeleteMenu, selectionMode))
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Checkboxes appear only outside selectionMode, which matches the bottom bar having
            // its commit buttons only in that case.
            if (!selectionMode) {
                // The tick state is read from the view model on each recomposition, so this row
                // keeps no selection copy of its own.
                Checkbox(
                    checked = viewModel.isSelected(material.id),
                    onCheckedChange = ToggleSelectionAction(viewModel, material),
                    modifier = Modifier.size(24.dp).scale(0.75f)
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
            // weight(1f) lets the title and time fill the space left after the optional checkbox.
            Column(modifier = Modifier.weight(1f)) {
                // mtime is turned into display text by TimeUtils.formatSmartTime. TitleWithTimeRow
                // lays out the title and that text together.
                TitleWithTimeRow(
                    title = material.title,
                    timeText = TimeUtils.formatSmartTime(material.mtime),
                    titleWeight = FontWeight.Medium,
                    titleStyle = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // 浮层菜单，按记录的触点位置定位
        Box(modifier = Modifier.offset(PressOffsetPlacement(pressOffset)).size(0.dp)) {
            // Remembered per view model and material, so the menu body is rebuilt only when the
            // row shows a different material.
            val menuContent = remember(viewModel, material) { DeleteMenuContent(viewModel, material, showDeleteMenu) }
            // Anchored in a zero-size Box that is moved to the recorded touch point, so the menu
            // opens where the user pressed. The dismiss action receives the same state object that
            // controls expanded.
            DropdownMenu(
                expanded = showDeleteMenu.value,
                onDismissRequest = DismissDeleteMenuAction(showDeleteMenu),
                containerColor = LocalAppColors.current.menuBg,
                tonalElevation = 0.dp
            ) {
                // The menu body is invoked with the DropdownMenu's column scope as its receiver.
                menuContent(this)
            }
        }
    }
}
