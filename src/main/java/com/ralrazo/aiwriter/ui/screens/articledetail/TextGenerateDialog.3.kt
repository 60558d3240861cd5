package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar

// Lays out the dialog's content: a column holding the title row, the body,
// the hint bar and the action row.
@Composable
fun TextGenerateDialogContent(
    imePadding: Dp,
    navBarPadding: Dp,
    dialogScale: Float,
    title: String,
    keyboardController: SoftwareKeyboardController?,
    keyboardVisible: MutableState<Boolean>,
    spacerHeight: State<Dp>,
    vm: ArticleDetailViewModel,
    fillZoneHeight: Float,
    promptText: MutableState<String>,
    selectedRefCount: MutableState<Int>,
    showRefSelect: MutableState<Boolean>,
    showDialogHint: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
) {
    // ===== 输入区内容 =====
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = imePadding + navBarPadding)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // ===== 标题栏（含还原按钮） =====
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )

            // This button only hides the keyboard and clears keyboardVisible. It does not dismiss
            // the dialog.
            DialogRestoreButton(
                onClick = {
                    keyboardController?.hide()
                    keyboardVisible.value = false
                },
            )
        }

        // Reading spacerHeight here makes this scope recompose whenever the caller changes the
        // height.
        Spacer(modifier = Modifier.height(spacerHeight.value))

        // ===== 内容区（带输入/参考切换） =====
        var dialogBodyWidth by remember { mutableStateOf(0) }

        // weight(1f) gives the body all the height left after the title row, spacers and button
        // row. onSizeChanged stores the width in pixels, so the first pass gives the body 0 and it
        // recomposes once measured.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { dialogBodyWidth = it.width },
            contentAlignment = Alignment.TopStart
        ) {
            // State is passed down as plain values, and each callback writes back into the
            // caller's MutableState. The caller keeps prompt, reference count and toggle state
            // across recompositions.
            TextGenerateDialogBody(
                vm = vm,
                fillZoneHeight = fillZoneHeight,
                bodyWidth = dialogBodyWidth,
                promptText = promptText.value,
                onPromptTextChanged = { promptText.value = it },
                selectedRefCount = selectedRefCount.value,
                onToggleRef = { count -> selectedRefCount.value = count },
                showRefSelect = showRefSelect.value,
                onRefSelectToggled = { showRefSelect.value = it },
                trackDragTouch = true
            )

            // ===== 不填写生成要求提示条 =====
            FloatingHintBar(
                visible = showDialogHint.value,
                text = "试试不填写生成要求，直接智能生成",
                onDismiss = { showDialogHint.value = false },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }

        // ===== 按钮行 =====
        Spacer(modifier = Modifier.height(4.dp))
        // The end padding grows with dialogScale: 0dp at scale 1, 6dp at 1.5. dialogScale must
        // stay at or above 1, because padding rejects negative values. The 8dp gap scales the same
        // way.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp * (dialogScale - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * dialogScale, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextGenerateDialogDismissButton(
                vm = vm,
                onDismiss = onDismissRequest
            )

            // Receives the current prompt and reference count at each recomposition.
            TextGenerateDialogConfirmButton(
                vm = vm,
                promptText = promptText.value,
                selectedRefCount = selectedRefCount.value
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
    }
}
