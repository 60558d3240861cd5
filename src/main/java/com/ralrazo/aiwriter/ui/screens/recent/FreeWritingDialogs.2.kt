package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

/**
 * 自由写作弹窗的关闭请求：标题、内容、附加规则都为空时直接关闭，
 * 否则弹出放弃确认提示。
 */
private fun onFreeWritingDismissRequest(
    model: RecentGeneratedViewModel,
    showFreeWritingConfirmDismiss: MutableState<Boolean>,
) {
    // isBlank treats whitespace-only text as empty, so a form holding only spaces closes without
    // the discard prompt.
    if (model.freeWritingTitle.isBlank() &&
        model.freeWritingContent.isBlank() &&
        model.freeWritingExtraRule.isBlank()
    ) {
        model.dismissFreeWritingDialog()
    } else {
        // The dialog stays open here; this only raises the confirmation flag, and closing is left
        // to whoever handles that prompt.
        showFreeWritingConfirmDismiss.value = true
    }
}

/**
 * 关闭对应弹窗：将显示状态置为 false。
 */
private fun closeFreeWritingDialog(
    show: MutableState<Boolean>,
) {
    show.value = false
}

/**
 * 自由写作弹窗外层 Surface：铺满可用区域，顶部两角 28dp 圆角，
 * 背景取主题的 dialogBg。
 */
@Composable
private fun FreeWritingDialogSurface(
    dialogWidth: Float,
    dialogHeight: Float,
    dialogOffset: Float,
    keyboardController: SoftwareKeyboardController,
    isVisible: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    model: RecentGeneratedViewModel,
    isKeyboardOpen: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = LocalAppColors.current.dialogBg,
    ) {
        // Arguments are positional, so their order must match freeWritingDialogBody's parameter
        // order exactly.
        freeWritingDialogBody(
            dialogWidth,
            dialogHeight,
            dialogOffset,
            keyboardController,
            isVisible,
            isEditing,
            model,
            isKeyboardOpen,
            onConfirm,
            onCancel,
        )
    }
}
