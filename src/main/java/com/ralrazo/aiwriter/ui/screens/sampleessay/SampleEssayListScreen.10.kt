package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.InProgressStatusText

// Content of the sample essay list screen: the style tabs, the scrollable style body and
// the character count.
@Composable
private fun SampleEssayViewStyleContent(model: SampleEssayViewModel, state: MutableState<Int>) {
    // Title order must match the index-to-field mapping in the content selection below.
    val tabs = listOf("文理", "规约", "思维")

    Column(modifier = Modifier.widthIn(min = 432.dp)) {
        TabRow(
            selectedTabIndex = state.value,
            containerColor = Color.Transparent,
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = state.value == index,
                    onClick = { state.value = index },
                    text = { Text(title) },
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Index 0 is rule and 1 is spec; any other index, including ones past the tab list, shows
        // cot.
        val content =
            when (state.value) {
                0 -> model.viewStyleData?.rule
                1 -> model.viewStyleData?.spec
                else -> model.viewStyleData?.cot
            }

        // Content area, scrollable with a limited height
        Column(
            modifier =
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            // Branch order sets priority: loading hides any old error or data, an error hides the
            // done states, and content shows only once none of those apply.
            when {
                model.isFetchingStyle -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                model.viewStyleError != null -> {
                    // The fallback is needed because the property cannot be smart-cast after the
                    // null check.
                    Text(
                        text = model.viewStyleError ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Only done values 0 and -2 get a status here; any other value, or null data,
                // falls through to the content check.
                model.viewStyleData?.done == 0 -> {
                    InProgressStatusText("文风提取中，请稍后刷新查看")
                }

                model.viewStyleData?.done == -2 -> {
                    Text(
                        text = "文风提取失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                !content.isNullOrBlank() -> {
                    Text(
                        text = content,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                else -> {
                    Text(
                        text = "暂无内容",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The count ignores loading and error states and counts raw UTF-16 length, whitespace
        // included. For example, content "ab c" shows 4, and null shows 0.
        Text(
            text = "${content?.length ?: 0}字",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
