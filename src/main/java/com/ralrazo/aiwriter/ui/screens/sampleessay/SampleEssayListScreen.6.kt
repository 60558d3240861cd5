package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.link2Icon

// Row of actions in the sample essay list: the title text, the file-pick button
// with its progress indicator, and the link-import button.
@Composable
private fun SampleEssayHeaderRow(
    model: SampleEssayViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the leftover width, which pushes both buttons to the
        // right edge.
        Text(
            "新增范文",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // Both buttons share this 30dp box, which gives a larger tap target than the 16–18dp
        // content drawn inside it.
        val buttonSize = 30.dp
        // File picker; shows a spinner while a picked file is being parsed
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !model.isParsingFile,
                ) {
                    // The picker only offers these MIME types: plain text, Word .docx and PDF. Any
                    // other format has to be imported through the link bar.
                    launcher.launch(
                        arrayOf(
                            "text/plain",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/pdf",
                        )
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The click handler above is disabled by the same flag, so a second file cannot be
            // picked while one is still being parsed.
            if (model.isParsingFile) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    Icons.Default.AttachFile,
                    contentDescription = "选择文件",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                )
            }
        }
        Spacer(Modifier.width(5.dp))
        // Toggles the bar for importing an essay from a link
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !model.isFetchingUrl,
                ) {
                    // This button is disabled while a URL fetch is running, so the bar cannot be
                    // toggled mid-fetch.
                    model.toggleUrlImportBar()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                link2Icon,
                contentDescription = "通过链接导入",
                modifier = Modifier.size(18.dp).alpha(0.7f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
