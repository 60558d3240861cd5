package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.ToastHelper

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readIntState(state: MutableState<Int>): Int = state.value
private fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** URL 导入 row */
@Composable
private fun AnimatedVisibilityScope.urlImportRow(
    model: SampleEssayViewModel,
    addUrlInputFocusRequester: FocusRequester
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = model.urlImportInput,
            onValueChange = { model.urlImportInput = it },
            modifier = Modifier.weight(1f).focusRequester(addUrlInputFocusRequester),
            enabled = !model.isFetchingUrl,
            label = { Text("网页链接") },
            placeholder = { Text("输入网页链接", fontSize = 13.sp) },
            singleLine = true,
            colors = dialogTextFieldColors()
        )
        Spacer(Modifier.width(8.dp))
        TextButton(
            onClick = { model.fetchFromUrl() },
            modifier = Modifier.width(64.dp).height(56.dp),
            enabled = !model.isFetchingUrl && model.urlImportInput.isNotBlank(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
        ) {
            if (model.isFetchingUrl) {
                // The spinner shares the label's 4 dp downward offset, so both sit at the same
                // spot.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp).offset(y = 4.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text("获取", modifier = Modifier.offset(y = 4.dp), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

@Composable
private fun addTitleCounter(model: SampleEssayViewModel) {
    // Uses the same 80 limit that paste truncation enforces.
    Text("${model.addTitle.length}/80")
}

/** Sets the title, truncating input longer than 80 characters and showing a toast. */
private fun setAddTitleFromPaste(model: SampleEssayViewModel, context: Context, pasted: String) {
    // Exactly 80 characters is stored as-is with no toast. Longer input keeps only the first 80
    // characters, so a 100-character paste drops 20 and shows the toast. Length counts UTF-16
    // chars, as the counter does.
    if (pasted.length <= 80) {
        model.addTitle = pasted
    } else {
        model.addTitle = pasted.take(80)
        ToastHelper.show(context, "粘贴内容已超出最大限制，已自动截断")
    }
}

@Suppress("unused")
private fun setAddContent(model: SampleEssayViewModel, it: String) {
    model.addContent = it
}

/** 范文内容 counter + 升级会员 hint footer. */
@Composable
private fun addContentFooter(model: SampleEssayViewModel, contentMax: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text("${model.addContent.length}/$contentMax")
        // The upgrade hint appears only when userType is 0.
        if (TokenManager.userType == 0) {
            Text(
                "升级会员支持5000字范文",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                modifier = Modifier.offset(x = 16.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
