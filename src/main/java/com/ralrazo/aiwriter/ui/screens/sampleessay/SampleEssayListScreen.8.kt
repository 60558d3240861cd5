package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.link2Icon

/**
 * Hint shown inside the add-essay text field while it is still empty:
 * paste text, import a file, or import from a web link.
 */
@Composable
fun SampleEssayListScreen_lambda_147_146_143_137(model: SampleEssayViewModel, scope: BoxScope) {
    // The hint shows only while the content is exactly empty, so even a single space hides it. The
    // add button checks isNotBlank instead, so whitespace-only content hides the hint and still
    // leaves the button disabled.
    if (model.addContent.isEmpty()) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(start = 16.dp, top = 55.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "1.可文本粘贴",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "2.可点击",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.AttachFile,
                    contentDescription = "选择文件",
                    modifier = Modifier.size(12.dp),
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
                androidx.compose.material3.Text(
                    text = "导入文件",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "3.可使用",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
                // This icon fades through the alpha modifier with a full-strength tint, so it ends
                // up at the same 0.6 opacity as the tinted icon and texts.
                androidx.compose.material3.Icon(
                    imageVector = link2Icon,
                    contentDescription = "网页链接导入",
                    modifier = Modifier
                        .size(12.dp)
                        .alpha(0.6f),
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                )
                androidx.compose.material3.Text(
                    text = "输入网页链接导入",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

fun SampleEssayListScreen_lambda_147_146_143_139_138(model: SampleEssayViewModel) {
    // This flips whatever the current value is. The handler below instead sets the value it is
    // given, so repeating it leaves the flag unchanged.
    model.addSaveAfterExtract = !model.addSaveAfterExtract
}

fun SampleEssayListScreen_lambda_147_146_143_142_141_140(model: SampleEssayViewModel, checked: Boolean) {
    model.addSaveAfterExtract = checked
}

// Hides the hint and remembers that the user dismissed it.
fun SampleEssayListScreen_lambda_147_146_145_144(state: MutableState<Boolean>) {
    SampleEssayListScreen_lambda_147_115(state, false)
    // The flag is stored through SettingsManager, so the dismissal outlasts the in-memory
    // MutableState, which is reset only for this composition.
    com.ralrazo.aiwriter.util.SettingsManager.addEssayHintDismissed = true
}

@Composable
fun SampleEssayListScreen_lambda_101(model: SampleEssayViewModel) {
    TextButton(
        onClick = { model.addEssay() },
        enabled = !model.isCreating && model.addContent.isNotBlank(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        SampleEssayListScreen_lambda_101_100(model, this)
    }
}
