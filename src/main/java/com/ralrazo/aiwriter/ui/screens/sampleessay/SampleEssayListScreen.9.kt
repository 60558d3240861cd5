package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun sampleEssayListScreenLambda101Lambda100(model: SampleEssayViewModel) {
    // The spinner and its 6dp gap appear only while creating. The label always stays, so the
    // button keeps its text.
    if (model.isCreating) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(6.dp))
    }
    Text("确定")
}

@Composable
private fun sampleEssayListScreenLambda102(model: SampleEssayViewModel, onSaved: () -> Unit) {
    // The button is disabled while model.isCreating, so a second tap cannot call onSaved again
    // until the current create finishes.
    TextButton(
        onClick = onSaved,
        enabled = !model.isCreating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) { sampleEssayListScreenLambda101Lambda100(model) }
}

private fun sampleEssayListScreenLambda149Lambda148(
    model: SampleEssayViewModel,
    showAddDialog: MutableState<Boolean>,
) {
    // Clears the local showAddDialog flag first, then tells the model. The variant below clears
    // only the flag and does not notify the model.
    sampleEssayListScreenLambda91(showAddDialog, false)
    model.dismissAddDialog()
}

private fun sampleEssayListScreenLambda151Lambda150(showAddDialog: MutableState<Boolean>) {
    sampleEssayListScreenLambda91(showAddDialog, false)
}

private fun sampleEssayListScreenLambda153Lambda152(
    model: SampleEssayViewModel,
    id: Long,
    title: String,
    text: String,
) {
    model.onWebPageExtracted(id, title, text)
}

private fun sampleEssayListScreenLambda155Lambda154(
    model: SampleEssayViewModel,
    id: Long,
    msg: String,
) {
    model.onWebPageFetchFailed(id, msg)
}

private fun sampleEssayListScreenLambda157Lambda156(model: SampleEssayViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun sampleEssayListScreenLambda165(model: SampleEssayViewModel) {
    Text("确定要删除范文「${model.essayToDeleteTitle}」吗？")
}

private fun sampleEssayListScreenLambda161Lambda159Lambda158(model: SampleEssayViewModel) {
    model.confirmDelete()
}

@Composable
private fun sampleEssayListScreenLambda161Lambda160(model: SampleEssayViewModel) {
    if (model.isDeleting) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    // The error colour marks this as the destructive choice.
    Text("删除", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun sampleEssayListScreenLambda161(model: SampleEssayViewModel) {
    // Confirm and cancel both disable while model.isDeleting, so the dialog cannot be confirmed
    // again or dismissed mid-delete.
    TextButton(
        onClick = { sampleEssayListScreenLambda161Lambda159Lambda158(model) },
        enabled = !model.isDeleting
    ) { sampleEssayListScreenLambda161Lambda160(model) }
}

private fun sampleEssayListScreenLambda164Lambda163Lambda162(model: SampleEssayViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun sampleEssayListScreenLambda164(model: SampleEssayViewModel) {
    TextButton(
        onClick = { sampleEssayListScreenLambda164Lambda163Lambda162(model) },
        enabled = !model.isDeleting
    ) { Text("取消") }
}

private fun sampleEssayListScreenLambda168Lambda167Lambda166(model: SampleEssayViewModel) {
    model.dismissViewEssayDialog()
}

/**
 * Read and write halves of the tab state, split so callers can pass them separately.
 */
private fun sampleEssayListScreenLambda170(tab: MutableState<Int>): Int = tab.value

private fun sampleEssayListScreenLambda171(tab: MutableState<Int>, value: Int) {
    tab.value = value
}

private fun sampleEssayListScreenLambda173Lambda172(model: SampleEssayViewModel) {
    model.dismissViewStyleDialog()
}
