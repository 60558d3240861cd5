package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

private fun refreshProfiles(model: StyleProfileViewModel) {
    model.pullToRefresh()
}

@Composable
private fun StyleProfileTopBar(
    model: StyleProfileViewModel,
    searchQuery: MutableState<String>,
    sortOption: MutableState<String>,
    delete_mode: MutableState<Boolean>,
    showCreateMenu: MutableState<Boolean>
) {
    val topBarColor = LocalAppColors.current
    Surface(
        color = topBarColor.topBarBg
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // ---- Title ----
                Text(
                    text = "范文类别",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                )

                // ---- mode option ----
                val onToggleMode = remember(model) {
                    {
                        // Entering this mode empties the search and sort text and switches delete
                        // mode off, so the list starts unfiltered and without delete controls.
                        searchQuery.setTextOne("")
                        sortOption.setTextTwo("")
                        delete_mode.setFlagTwo(false)
                        showCreateMenu.setFlagOne(true)
                        // The highlight and focused id are cleared as well, so no earlier
                        // selection stays marked.
                        model.clearHighlight()
                        model.clearFocusedId()
                    }
                }
                IconButton(
                    onClick = onToggleMode,
                    modifier = Modifier.alpha(0.8f)
                ) {
                    AiWriterIcon()
                }
            }
            HorizontalDivider(color = topBarColor.topBarDivider, thickness = 1.dp)
        }
    }
}

/**
 * These accessors differ only in name. Each reads or writes the same value, and every write
 * recomposes whatever reads that state.
 */
private fun MutableState<Boolean>.setFlagOne(boolFlag: Boolean) {
    this.value = boolFlag
}

private fun MutableState<Boolean>.getFlagOne(): Boolean {
    return this.value
}

private fun MutableState<String>.getTextOne(): String {
    return this.value
}

private fun MutableState<String>.getTextTwo(): String {
    return this.value
}

private fun MutableState<StyleProfile>.getProfile(): StyleProfile {
    return this.value
}

private fun MutableState<Boolean>.getFlagTwo(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.getFlagThree(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setFlagThree(boolFlag: Boolean) {
    this.value = boolFlag
}

private fun MutableState<Boolean>.setFlagTwo(boolFlag: Boolean) {
    this.value = boolFlag
}
