package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.util.SettingsManager

// Part of the StyleProfileListScreen file's top-level functions. This part holds the
// state helpers, input handlers, counters and dialog buttons used by the profile
// create, color and delete dialogs. Members used here but declared in other parts:
//   fun setCreateDialogVisible(state: MutableState<Boolean>, z: Boolean)
//   fun nameOf(state: MutableState<String>): String
//   fun descriptionOf(state: MutableState<String>): String
//   fun isDefaultSelected(state: MutableState<Boolean>): Boolean
//   fun setDefaultSelected(state: MutableState<Boolean>, z: Boolean)
//   fun setName(state: MutableState<String>, s: String)
//   fun setDescription(state: MutableState<String>, s: String)
//   fun setColorProfile(state: MutableState<StyleProfile>, profile: StyleProfile?)

private fun isHintDismissed(state: MutableState<Boolean>) = state.value
private fun setHintDismissed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Names longer than 16 characters are rejected.
private fun onNameChange(state: MutableState<String>, it: String) {
    // The whole edit is dropped rather than truncated, so a paste that would exceed 16 leaves the
    // name unchanged; keep this limit in step with the counter.
    if (it.length <= 16) {
        setName(state, it)
    }
}

@Composable
private fun NameCounter(state: MutableState<String>) {
    // The 16 shown here must match the limit in onNameChange.
    Text(text = "${nameOf(state).length}/16")
}

// Descriptions longer than 64 characters are rejected.
private fun onDescriptionChange(state: MutableState<String>, it: String) {
    // As with names, an over-long edit is ignored whole, so the text never exceeds the 64 shown by
    // the counter.
    if (it.length <= 64) {
        setDescription(state, it)
    }
}

@Composable
private fun DescriptionCounter(state: MutableState<String>) {
    Text(text = "${descriptionOf(state).length}/64")
}

private fun toggleDefaultSelected(state: MutableState<Boolean>) {
    setDefaultSelected(state, !isDefaultSelected(state))
}

private fun onDefaultSelectedChange(state: MutableState<Boolean>, z: Boolean) {
    setDefaultSelected(state, z)
}

private fun dismissCreateDialog(state: MutableState<Boolean>) {
    setCreateDialogVisible(state, false)
}

// The default flag is passed to the view model as 1 or 0.
private fun confirmCreate(
    model: StyleProfileViewModel,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    defaultState: MutableState<Boolean>
) {
    model.addProfile(
        nameOf(nameState),
        descriptionOf(descriptionState),
        if (isDefaultSelected(defaultState)) 1 else 0
    )
}

@Composable
private fun RowScope.CreateButtonLabel(model: StyleProfileViewModel) {
    // Spinner and spacer sizes match the delete button's.
    if (model.isCreating) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("确定")
}

private fun dismissCategoryHint(state: MutableState<Boolean>) {
    setHintDismissed(state, true)
    // Sets both the local flag this screen reads and the SettingsManager value.
    SettingsManager.setProfileCategoryHintDismissed(true)
}

private fun onColorPicked(
    model: StyleProfileViewModel,
    profile: StyleProfile,
    color: Color,
    state: MutableState<StyleProfile>
) {
    // The update uses the profile argument, not the state, so clearing the dialog state first
    // loses nothing and closes the dialog at once.
    setColorProfile(state, null)
    model.updateProfileColor(profile, color)
}

private fun dismissColorDialog(state: MutableState<StyleProfile>) {
    setColorProfile(state, null)
}

private fun dismissDeleteDialog(model: StyleProfileViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun DeleteDialogText(model: StyleProfileViewModel) {
    // A null profileToDelete would print the text "null" inside the quotes.
    Text("确定要删除「${model.profileToDelete?.name}」吗？")
}

@Composable
private fun ConfirmDeleteButton(model: StyleProfileViewModel) {
    TextButton(

        onClick = remember(model) { { model.confirmDelete() } },
        enabled = !model.isDeleting
    ) {
        if (model.isDeleting) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("删除", color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun CancelDeleteButton(model: StyleProfileViewModel) {
    TextButton(

        onClick = remember(model) { { model.dismissDeleteDialog() } },
        enabled = !model.isDeleting
    ) { Text("取消") }
}

private fun stateText(state: MutableState<String>) = state.value
