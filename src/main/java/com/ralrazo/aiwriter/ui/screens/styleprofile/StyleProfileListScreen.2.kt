/*
 * Shows the style profile list and its add, edit, delete and colour dialogs, reading list,
 * loading, refresh, dialog and error state from the view model and sending every user action back
 * to it. The list's scroll position is rebuilt from the view model's saved index and offset, and
 * saved back when the screen leaves composition. Add-profile fields live in local state and are
 * cleared only by Cancel or by a create that ends without an error. Edit fields are seeded from
 * the profile being edited, and the delete and edit dialogs appear only while the view model's
 * flags are set.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * The opt-in is needed for the pull-refresh state, modifier and indicator from the material
 * library.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StyleProfileListScreen(
    viewModel: StyleProfileViewModel,
    onProfileClick: (String) -> Unit,
    onViewGeneratedArticles: (String) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    var showAddDialog by remember { mutableStateOf(false) }

    // Create listState fresh every time restoreScrollTrigger changes
    val listState = remember(viewModel.restoreScrollTrigger) {
        // Index 0 is always the add-profile card, so a saved index of 3 with offset 40 reopens the
        // list with the third profile at the top, scrolled 40 px past its start. Outside a trigger
        // change, the same state survives recomposition.
        LazyListState(
            viewModel.savedScrollIndex,
            viewModel.savedScrollOffset
        )
    }
    val haptic = LocalHapticFeedback.current
    // The dispose lambda below is created once under key Unit, so it reads through this updated
    // reference to get the latest list state rather than the first one built.
    val currentListState by rememberUpdatedState(listState)

    // Save scroll position on dispose
    DisposableEffect(Unit) {
        onDispose {
            // Runs only when the screen leaves composition. The saved index and offset seed the
            // next LazyListState built above.
            viewModel.saveScrollPosition(currentListState.firstVisibleItemIndex, currentListState.firstVisibleItemScrollOffset)
        }
    }

    // The effect restarts when scrolling starts and when it stops, but acts only on the start. It
    // then clears the highlight and the focused id, each only if one is set.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            if (viewModel.lastClickedProfileId != null) viewModel.clearHighlight()
            if (viewModel.focusedId != null) viewModel.clearFocusedId()
        }
    }

    // The indicator follows the view model's isRefreshing, so it hides only when the view model
    // resets that flag after refresh().
    val pullRefreshState = rememberPullRefreshState(
        refreshing = viewModel.isRefreshing,
        onRefresh = { viewModel.refresh() }
    )

    var newProfileName by remember { mutableStateOf("") }
    var newProfileDescription by remember { mutableStateOf("") }
    var newProfileIsSample by remember { mutableStateOf(false) }
    var colorPickerProfile by remember { mutableStateOf<StyleProfile?>(null) }
    // Holds the isCreating value from the previous run, so the effect below can tell a finished
    // create from a first composition.
    var wasCreating by remember { mutableStateOf(false) }

    androidx.compose.runtime.LaunchedEffect(viewModel.isCreating) {
        // Acts only on a true-to-false edge with no error. For example, isCreating going true,
        // then false with errorMessage null closes the dialog and clears its fields. If an error
        // is set, the dialog and typed values stay so the user can retry.
        if (wasCreating && !viewModel.isCreating && viewModel.errorMessage == null) {
            showAddDialog = false
            newProfileName = ""
            newProfileDescription = ""
            newProfileIsSample = false
        }
        // Recorded after the check, so the next run compares against this value.
        wasCreating = viewModel.isCreating
    }

    // Each non-null error is shown once as a toast and then cleared, which sets the key back to
    // null and lets the same message be shown again if it comes back.
    androidx.compose.runtime.LaunchedEffect(viewModel.errorMessage) {
        viewModel.errorMessage?.let { msg ->
            ToastHelper.show(context, msg)
            viewModel.clearError()
        }
    }

    // The list scrolls only when consumeScrollToTop returns true. If the trigger changes again
    // mid-animation, this effect is cancelled and restarted.
    androidx.compose.runtime.LaunchedEffect(viewModel.scrollToTopTrigger) {
        if (viewModel.consumeScrollToTop()) {
            listState.animateScrollToItem(0)
        }
    }

    Scaffold(
        topBar = {
            StyleProfileTopAppBar(
                onAddProfile = { showAddDialog = true },
                onRefresh = { viewModel.refresh() }
            )
        },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) {
            // Loading takes priority over the empty state. Pull-to-refresh and the list exist only
            // in the last branch, when profiles are present and loading is off.
            when {
                viewModel.isLoading -> {
                    StyleProfileLoadingState()
                }

                viewModel.styleProfiles.isEmpty() -> {
                    StyleProfileEmptyState(
                        message = "No style profiles yet. Tap + to create one.",
                        actionText = "Create New Profile",
                        onAction = { showAddDialog = true }
                    )
                }

                else -> {
                    Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
                        LazyColumn(
                            state = listState,
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The fixed key keeps the add card as the first item above all
                            // profiles. hasProfiles is always true here, because this branch
                            // requires a non-empty list.
                            item(key = "new_profile_card") {
                                AddProfileTriggerCard(
                                    hasProfiles = viewModel.styleProfiles.isNotEmpty(),
                                    onClick = { showAddDialog = true }
                                )
                            }

                            // Keying by id lets animateItem and per-item state follow a profile
                            // when the list reorders. LazyColumn requires these ids to be unique.
                            items(viewModel.styleProfiles, key = { it.id }) { profile ->
                                val cachedProfile = profile
                                // Only the profile whose id matches lastClickedProfileId is drawn
                                // highlighted.
                                val isHighlighted = cachedProfile.id == viewModel.lastClickedProfileId

                                StyleProfileItem(
                                    styleProfile = cachedProfile,
                                    isHighlighted = isHighlighted,
                                    modifier = Modifier.animateItem(),
                                    onClick = {
                                        if (viewModel.lastClickedProfileId != cachedProfile.id) {
                                            // Haptic feedback fires only when the tapped profile
                                            // differs from the last clicked one, so tapping the
                                            // highlighted profile again is silent. Focus is set
                                            // before the navigation callback runs.
                                            haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                                        }
                                        viewModel.setFocusedProfile(cachedProfile.id)
                                        onProfileClick(cachedProfile.id)
                                    },
                                    onSetDefault = { viewModel.setDefaultProfile(cachedProfile.id) },
                                    onEdit = { viewModel.showEditDialog(cachedProfile) },
                                    onDelete = { viewModel.showDeleteDialog(cachedProfile) },
                                    onAvatarClick = { colorPickerProfile = cachedProfile },
                                    onViewArticles = { onViewGeneratedArticles(cachedProfile.id) },
                                    onViewDocuments = {
                                        if (cachedProfile.documentCount > 0) {
                                            // Taps on the documents action do nothing for a
                                            // profile whose documentCount is zero.
                                            viewModel.setShowProfileDetails(true, cachedProfile)
                                        }
                                    }
                                )
                            }

                            // Appended after the profiles while errorMessage is non-null. The
                            // error effect above also clears the message after toasting it, which
                            // removes this card.
                            viewModel.errorMessage?.let { error ->
                                item {
                                    ErrorCard(
                                        message = error,
                                        onDismiss = { viewModel.clearError() }
                                    )
                                }
                            }
                        }

                        // Declared after the list, so it is drawn on top of it at the top centre
                        // of the box.
                        PullRefreshIndicator(
                            refreshing = viewModel.isRefreshing,
                            state = pullRefreshState,
                            modifier = Modifier.align(Alignment.TopCenter)
                        )
                    }
                }
            }
        }
    }

    // With usePlatformDefaultWidth off, AddProfileContent sets its own width. Dismissing from
    // outside keeps the typed fields. Cancel and a successful create reset them.
    if (showAddDialog) {
        // onCreate does not close the dialog. Closing after a create depends entirely on the
        // isCreating edge effect above.
        Dialog(
            onDismissRequest = {
                showAddDialog = false
            },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
        ) {
            AddProfileContent(
                name = newProfileName,
                onNameChange = { newProfileName = it },
                description = newProfileDescription,
                onDescriptionChange = { newProfileDescription = it },
                isCreating = viewModel.isCreating,
                isSample = newProfileIsSample,
                onIsSampleChange = { newProfileIsSample = it },
                onCreate = {
                    viewModel.createProfile(
                        newProfileName,
                        newProfileDescription,
                        newProfileIsSample
                    )
                },
                onCancel = {
                    showAddDialog = false
                    newProfileName = ""
                    newProfileDescription = ""
                    newProfileIsSample = false
                }
            )
        }
    }

    // Avatar colour picker for the selected profile
    colorPickerProfile?.let { profile ->
        val defaultColor = avatarColor(profile.name)
        // Compares the id-aware colour with the name-only default. The reset option appears only
        // when they differ, and reset writes the name-only colour back explicitly.
        val startColor = avatarColor(profile.name, profile.id)
        val showReset = startColor != defaultColor

        // Selecting or resetting a colour does not close the picker. Only onDismiss clears
        // colorPickerProfile, which removes the dialog.
        ProfileColorPickerDialog(
            currentColor = startColor,
            showReset = showReset,
            onColorSelected = { color: Color ->
                viewModel.updateProfileColor(profile.id, color)
            },
            onReset = {
                viewModel.updateProfileColor(profile.id, defaultColor)
            },
            onDismiss = { colorPickerProfile = null }
        )
    }

    // Shown purely from the view model's flag. Confirm and Cancel both call the view model, which
    // has to clear showDeleteDialog for the dialog to disappear.
    if (viewModel.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmDelete() }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissDeleteDialog() }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete Profile") },
            text = {
                Text("Are you sure you want to delete \"${viewModel.profileToDelete?.name ?: ""}\"?")
            }
        )
    }

    if (viewModel.showEditDialog) {
        // The fields below are keyed by this id, so if profileToEdit changes to another profile
        // while the dialog is open, they are reseeded. Because they are remembered inside this if
        // block, closing and reopening the dialog also reseeds them.
        val profileId = viewModel.profileToEdit?.id
        var editName by remember(profileId) {
            mutableStateOf(viewModel.profileToEdit?.name ?: "")
        }
        var editDescription by remember(profileId) {
            mutableStateOf(viewModel.profileToEdit?.description ?: "")
        }
        var editIsSample by remember(profileId) {
            // isSample is stored as a number: only 1 turns the switch on, and any other value or a
            // null profile turns it off.
            mutableStateOf(viewModel.profileToEdit?.isSample == 1)
        }
        val focusRequester = remember { FocusRequester() }
        // Tracks the previous isUpdating value, using the same edge pattern as wasCreating for the
        // add dialog.
        var wasUpdating by remember { mutableStateOf(false) }
        // Read during composition, so the effect below sees the error from the composition in
        // which isUpdating changed.
        val updateError = viewModel.errorMessage

        androidx.compose.runtime.LaunchedEffect(viewModel.isUpdating) {
            // The dialog closes only when an update finishes with no error. A failed update leaves
            // the dialog open with the user's edits.
            if (wasUpdating && !viewModel.isUpdating && updateError == null) {
                viewModel.dismissEditDialog()
            }
            wasUpdating = viewModel.isUpdating
        }

        // Outside taps are ignored so edits are not lost by accident, but onDismissRequest still
        // runs for the dialog's other dismiss paths. Save is enabled only when the name has a
        // non-blank character and no update is running, so a name of three spaces disables it.
        AlertDialog(
            onDismissRequest = { viewModel.dismissEditDialog() },
            properties = androidx.compose.ui.window.DialogProperties(dismissOnClickOutside = false),
            confirmButton = {
                TextButton(
                    onClick = {
                        val id = viewModel.profileToEdit?.id ?: ""
                        viewModel.updateProfile(
                            id,
                            editName,
                            editDescription,
                            editIsSample
                        )
                    },
                    enabled = editName.isNotBlank() && !viewModel.isUpdating
                ) {
                    // While an update runs, a small spinner replaces the Save label inside the
                    // disabled button.
                    if (viewModel.isUpdating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Save")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissEditDialog() }) {
                    Text("Cancel")
                }
            },
            title = { Text("Edit Profile") },
            text = {
                Column {
                    // The name field is single-line and writes straight to the local editName.
                    // Nothing reaches the view model until Save is pressed.
                    OutlinedTextField(
                        value = editName,
                        onValueChange = { editName = it },
                        label = { Text("Name") },
                        placeholder = { Text("Enter name") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The description field shows at least three lines and grows to five before it
                    // scrolls.
                    OutlinedTextField(
                        value = editDescription,
                        onValueChange = { editDescription = it },
                        label = { Text("Description (Optional)") },
                        placeholder = { Text("Tone, voice, characteristics") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                        maxLines = 5
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Set as Sample Profile",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Text(
                                text = "The most relevant style context will be fed into the system prompt for AI requests.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The switch changes only the local editIsSample, which is passed to
                        // updateProfile when Save is pressed.
                        Switch(
                            checked = editIsSample,
                            onCheckedChange = { editIsSample = it }
                        )
                    }
                }
            }
        )
    }
}
