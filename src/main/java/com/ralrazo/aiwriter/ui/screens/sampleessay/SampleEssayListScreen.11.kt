package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.R

/**
 * Each tab writes its own index and is selected only when the state holds it, so indices 0 to 2
 * must stay unique and in tab order. Any other value selects no tab.
 */
@Composable
private fun SampleEssayTabs(selectedTab: MutableState<Int>) {
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text(stringResource(R.string.sample_essay_tab_lite)) },
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { Text(stringResource(R.string.sample_essay_tab_compact)) },
    )
    Tab(
        selected = selectedTab.value == 2,
        onClick = { selectedTab.value = 2 },
        text = { Text(stringResource(R.string.sample_essay_tab_short_story)) },
    )
}

@Composable
private fun DismissViewStyleButton(
    viewModel: SampleEssayViewModel,
) {
    TextButton(
        onClick = viewModel::dismissViewStyleDialog,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) {
        Text(
            text = stringResource(R.string.dlg_label_close),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The dialog is hidden before onClick runs, so onClick already sees it hidden.
 */
private fun hideDialogAndInvoke(onClick: () -> Unit, state: MutableState<Boolean>) {
    setDialogVisible(state, false)
    onClick()
}

private fun hideDialog(state: MutableState<Boolean>) {
    setDialogVisible(state, false)
}

/**
 * Returns the raw dp number, not pixels: 12.dp gives 12f.
 */
private fun readDpValue(state: androidx.compose.runtime.State<Dp>): Float = state.value.value
private fun readFloatValue(state: androidx.compose.runtime.State<Float>): Float = state.value
