package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * 添加范文表单内容。
 */
@Composable
private fun AddEssayFormContent(
    model: SampleEssayViewModel,
    context: Context,
    titleFocusRequester: FocusRequester,
    contentMaxLength: Int,
    urlImportFocusRequester: FocusRequester,
) {
    // 「添加范文」首次提示：关闭状态由 SettingsManager.addEssayHintDismissed 持久化，关闭后不再显示。
    var showAddHint by remember {
        // Read once on first composition. Changing the setting elsewhere does not update this
        // state until the form composes again.
        mutableStateOf(!SettingsManager.addEssayHintDismissed)
    }

    // Starting from the current trigger value means the launch run on first composition matches it
    // and shows nothing. Only a change made while this form is shown opens the notice.
    var lastUrlImportTrigger by remember { mutableStateOf(model.urlImportNoticeTrigger) }
    LaunchedEffect(model.urlImportNoticeTrigger) {
        if (model.urlImportNoticeTrigger != lastUrlImportTrigger) {
            // Recorded before the dialog opens, so a null notice or any dialog result still counts
            // this trigger as handled.
            lastUrlImportTrigger = model.urlImportNoticeTrigger
            officialUrlImportNotice?.let { notice ->
                val result = DialogManager.showConfirm(
                    context = context,
                    title = notice.title,
                    message = notice.message,
                    confirmText = notice.confirmText,
                    dismissText = notice.dismissText,
                )
                // Only the dismiss-forever choice sets the persisted flag and shows the snackbar.
                // Any other result leaves the setting unchanged.
                if (result == OfficialUrlImportNoticeAction.DISMISS_FOREVER) {
                    SettingsManager.urlImportNoticeDismissed = true
                    SnackbarManager.showShort(OfficialUrlImportNotice.DISMISS_FOREVER_MESSAGE)
                }
            }
        }
    }

    // The Box lets the floating hint overlay the top-left of the column instead of pushing the
    // fields down.
    Box {
        Column(
            modifier = Modifier
                .widthIn(min = 432.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // URL 导入栏
            AnimatedVisibility(visible = model.showUrlImportBar) {
                UrlImportBar(model, urlImportFocusRequester)
            }

            OutlinedTextField(
                value = model.addTitle,
                onValueChange = { model.onAddTitleChange(it, context) },
                label = { Text("文章标题（选填）") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(titleFocusRequester),
                singleLine = true,
                isError = model.addTitle.length > 80,
                supportingText = {
                    Text("${model.addTitle.length}/80")
                },
                colors = dialogTextFieldColors(),
            )

            // The file name line appears only after a file has been chosen.
            if (model.selectedFileName != null) {
                Text(
                    text = "已选择: ${model.selectedFileName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 4.dp),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            FullscreenableTextField(
                value = model.addContent,
                onValueChange = { model.addContent = it },
                label = "范文内容（必填）",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(284.dp),
                maxLength = contentMaxLength,
                maxLines = 13,
                textStyle = MaterialTheme.typography.bodyMedium,
                colors = dialogTextFieldColors(),
                supportingText = {
                    Text("${model.addContent.length}/$contentMaxLength")
                },
                trailingIcon = {
                    ContentFieldActions(model)
                }
            )

            Spacer(modifier = Modifier.height(4.dp))

            // ───── 留存文章内容 开关 ────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { model.addSaveAfterExtract = !model.addSaveAfterExtract },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = model.addSaveAfterExtract,
                    onCheckedChange = { model.addSaveAfterExtract = it },
                    modifier = Modifier.size(24.dp).scale(0.75f),
                )
                Text(
                    text = "提取文风后留存范文内容，方便查看",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "说明: 是否留存内容不影响生成文章效果",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                modifier = Modifier.padding(start = 24.dp),
            )
        }

        // 「新增喜欢的范文」浮动提示，固定在左上角
        FloatingHintBar(
            visible = showAddHint,
            text = "新增喜欢的范文，用于文风参照",
            onDismiss = {
                showAddHint = false
                SettingsManager.addEssayHintDismissed = true
            },
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}
