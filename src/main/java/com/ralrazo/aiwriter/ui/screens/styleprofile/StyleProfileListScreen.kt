/*
 * Renders the style profile list screen: a top bar, then a spinner, an empty prompt or a
 * pull-to-refresh list, chosen from StyleProfileViewModel state, plus create, edit, delete and
 * avatar-color dialogs. The view model owns the profiles, the busy flags, error messages and which
 * dialogs show. The screen keeps typed dialog fields and the color-picker target in remembered
 * MutableStates, which small top-level helpers read and write. Scroll position is saved to the
 * view model on dispose and read back into a new LazyListState when restoreScrollTrigger changes.
 * The avatar color functions pick a stored override, a fixed gray for one name, or a hashed
 * preset, and also give a dark-theme variant.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper

// Preset avatar colors, the profile color picker rows, the custom style avatar color and
// the set of avatar colors that count as dark.

val avatarColors = listOf(
    Color(0xFF7986CB), Color(0xFFA1887F), Color(0xFF80CBC4), Color(0xFF9FA8DA),
    Color(0xFFEF9A9A), Color(0xFFBCAAA4), Color(0xFFC5E1A5), Color(0xFFF48FB1),
    Color(0xFFB39DDB), Color(0xFFFFCC80), Color(0xFFFFAB91), Color(0xFF4DB6AC),
    Color(0xFFCE93D8), Color(0xFF8D6E63), Color(0xFFE6EE9C), Color(0xFFFFE082),
    Color(0xFF64B5F6), Color(0xFF81C784), Color(0xFF4DD0E1), Color(0xFFBA68C8),
    Color(0xFF9575CD), Color(0xFFF06292), Color(0xFFFFD54F), Color(0xFFDCE775),
)

/**
 * Four rows of six regroup the same 24 colors as avatarColors, so every hashed default color also
 * appears in the picker and gets the selection ring there.
 */
val profileColorPickerRows: List<List<Color>> = listOf(
    listOf(
        Color(0xFFA1887F),
        Color(0xFFBCAAA4),
        Color(0xFF8D6E63),
        Color(0xFFEF9A9A),
        Color(0xFFFFAB91),
        Color(0xFFFFCC80),
    ),
    listOf(
        Color(0xFFFFE082),
        Color(0xFFFFD54F),
        Color(0xFFE6EE9C),
        Color(0xFFDCE775),
        Color(0xFFC5E1A5),
        Color(0xFF81C784),
    ),
    listOf(
        Color(0xFF4DB6AC),
        Color(0xFF80CBC4),
        Color(0xFF4DD0E1),
        Color(0xFF64B5F6),
        Color(0xFF7986CB),
        Color(0xFF9FA8DA),
    ),
    listOf(
        Color(0xFF9575CD),
        Color(0xFFB39DDB),
        Color(0xFFBA68C8),
        Color(0xFFCE93D8),
        Color(0xFFF48FB1),
        Color(0xFFF06292),
    ),
)

/**
 * Returned by avatarColor for the literal name "自定义" when no stored color applies. It is not in
 * the picker rows, so the picker draws no ring for it.
 */
val customStyleAvatarColor: Color = Color(0xFFA7A7A7)

/**
 * Matched by exact Color equality in avatarColorDark. Each of these six is also a member of
 * avatarColors, and these are the ones that are lightened rather than darkened.
 */
private val darkAvatarColors: Set<Color> = setOf(
    Color(0xFF7986CB), Color(0xFFA1887F), Color(0xFFB39DDB),
    Color(0xFF4DB6AC), Color(0xFF8D6E63), Color(0xFF9575CD),
)

/**
 * Screen entry point. It reads most of its state straight from the view model, so a recomposition
 * follows each view model state change, and it reports navigation through onProfileClick and
 * onViewGeneratedArticles with the profile id.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StyleProfileListScreen(
    viewModel: StyleProfileViewModel,
    onProfileClick: (String) -> Unit,
    onViewGeneratedArticles: (String) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The holder itself, not only its delegated value, is passed to the top bar and the dialog
    // surface so they can open or close the create dialog.
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState

    // Create listState fresh every time restoreScrollTrigger changes
    val listState = remember(viewModel.restoreScrollTrigger) {
        // Starting index and offset come from the view model, so a new trigger value restores the
        // last saved position in a fresh state.
        LazyListState(
            viewModel.savedScrollIndex,
            viewModel.savedScrollOffset
        )
    }
    val haptic = LocalHapticFeedback.current
    // The dispose effect is keyed on Unit and runs once, so it reads this holder to save from the
    // current LazyListState instead of the one captured at first composition.
    val currentListState = rememberUpdatedState(listState)

    // Save scroll position on dispose
    DisposableEffect(Unit) {
        ScrollPositionDisposable(viewModel, currentListState)
    }

    // Keyed on the scrolling flag, so the body runs at each start and stop of a scroll. Only a
    // start clears the highlight and focus.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            // The null checks avoid calling the clear methods when nothing is set.
            if (viewModel.lastClickedProfileId != null) viewModel.clearHighlight()
            if (viewModel.focusedId != null) viewModel.clearFocusedId()
        }
    }

    // The indicator's spinning follows viewModel.isRefreshing. Pulling only asks the view model to
    // refresh through refreshProfiles.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = viewModel.isRefreshing,
        onRefresh = { refreshProfiles(viewModel) }
    )

    // These create-dialog fields live at screen level, not inside the dialog, so closing and
    // reopening the dialog keeps what was typed until a create succeeds.
    val newProfileName = remember { mutableStateOf("") }
    val newProfileDescription = remember { mutableStateOf("") }
    val newProfileIsSample = remember { mutableStateOf(false) }
    val colorPickerProfileState = remember { mutableStateOf<StyleProfile?>(null) }
    var colorPickerProfile by colorPickerProfileState
    // Records the previous isCreating value, so the effect below can detect a true-to-false
    // change.
    var wasCreating by remember { mutableStateOf(false) }

    androidx.compose.runtime.LaunchedEffect(viewModel.isCreating) {
        // Clears and closes only on the change from creating to not creating with no error. A
        // failed create leaves the dialog open with its text, so the user can retry. Example:
        // isCreating goes false→true (the stored flag becomes true), then true→false with
        // errorMessage null, and the fields reset.
        if (wasCreating && !viewModel.isCreating && viewModel.errorMessage == null) {
            newProfileName.value = ""
            newProfileDescription.value = ""
            newProfileIsSample.value = false
            showAddDialog = false
        }
        wasCreating = viewModel.isCreating
    }

    // Each new non-null message is shown once as a toast and then cleared. The clear changes the
    // key again, but the null value then does nothing.
    androidx.compose.runtime.LaunchedEffect(viewModel.errorMessage) {
        viewModel.errorMessage?.let { msg ->
            ToastHelper.show(context, msg)
            viewModel.clearError()
        }
    }

    androidx.compose.runtime.LaunchedEffect(viewModel.scrollToTopTrigger) {
        // Scrolls only when consumeScrollToTop reports a pending request. Item 0 is the
        // add-profile card.
        if (viewModel.consumeScrollToTop()) {
            listState.animateScrollToItem(0)
        }
    }

    // The three fresh states passed to the top bar are only reset by it. Only showAddDialogState
    // is shared with the rest of the screen.
    Scaffold(
        topBar = {
            StyleProfileTopBar(
                viewModel,
                remember { mutableStateOf("") },
                remember { mutableStateOf("") },
                remember { mutableStateOf(false) },
                showAddDialogState
            )
        },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) {
            // Order matters: while isLoading is true the spinner shows even if profiles are
            // already loaded, and the empty prompt shows only once loading ends.
            when {
                viewModel.isLoading -> {
                    StyleProfileLoadingState()
                }

                viewModel.profiles.isEmpty() -> {
                    StyleProfileEmptyState(
                        message = "No style profiles yet. Tap + to create one.",
                        actionText = "Create New Profile",
                        onAction = { showAddDialog = true }
                    )
                }

                else -> {
                    // Pull-to-refresh is attached only when profiles exist.
                    Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
                        // Holds a fixed first item, then one item per profile, then an optional
                        // error row.
                        LazyColumn(
                            state = listState,
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // This constant key must not equal any profile id, because LazyColumn
                            // keys must be unique.
                            item(key = "new_profile_card") {
                                AddProfileTriggerCard(
                                    hasProfiles = viewModel.profiles.isNotEmpty(),
                                    onClick = { showAddDialog = true }
                                )
                            }

                            // Keying by id keeps each row's identity across reorders, so the scroll
                            // anchor follows the item.
                            addProfileItems(
                                viewModel,
                                haptic,
                                onProfileClick = { cachedProfile ->
                                    if (viewModel.lastClickedProfileId != cachedProfile.id) {
                                        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                                    }
                                    viewModel.focusedId = cachedProfile.id
                                    onProfileClick(cachedProfile.id)
                                },
                                onViewGeneratedArticles = { onViewGeneratedArticles(it.id) },
                                colorPickerProfile = colorPickerProfileState
                            )

                            // Appended as the last list item for as long as errorMessage is
                            // non-null.
                            viewModel.errorMessage?.let { error ->
                                item {
                                    ErrorCard(
                                        message = error,
                                        onDismiss = { viewModel.clearError() }
                                    )
                                }
                            }
                        }

                        // Drawn after the list inside the same Box, so it sits over the list's top
                        // center.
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

    // With usePlatformDefaultWidth off, StyleProfileSurface sets its own width. Dismissing and
    // Cancel both keep the typed fields.
    if (showAddDialog) {
        Dialog(
            onDismissRequest = {
                showAddDialog = false
            },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
        ) {
            StyleProfileSurface(
                newProfileName,
                newProfileDescription,
                newProfileIsSample,
                viewModel,
                showAddDialogState
            )
        }
    }

    // Avatar colour picker for the selected profile
    colorPickerProfile?.let { profile ->
        val defaultColor = avatarColor(profile.name)
        // defaultColor is computed without the profile id, and startColor with it. They differ
        // when a color has been stored for this profile.
        val startColor = avatarColor(profile.name, profile.id)
        // The reset button is offered only when the shown color is not already the default.
        val showReset = startColor != defaultColor

        // Reset only writes the default color. It does not clear colorPickerProfile, so the dialog
        // stays until it is dismissed or a color is picked.
        ProfileColorPickerDialog(
            currentColor = startColor,
            showReset = showReset,
            onColorSelected = ProfileColorPickedHandler(startColor, viewModel, profile, colorPickerProfileState),
            onReset = {
                viewModel.updateProfileColor(profile, defaultColor)
            },
            onDismiss = { colorPickerProfile = null }
        )
    }

    if (viewModel.showDeleteDialog) {
        // Both the confirm and the cancel button turn off while isDeleting is true. Dismissing
        // from outside still calls dismissDeleteDialog.
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                ConfirmDeleteButton(viewModel)
            },
            dismissButton = {
                CancelDeleteButton(viewModel)
            },
            title = { Text("Delete Profile") },
            text = {
                DeleteDialogText(viewModel)
            }
        )
    }

    if (viewModel.showEditDialog) {
        val profileId = viewModel.profileToEdit?.id
        // Keyed on the profile id, so opening the dialog for another profile reseeds the fields.
        // Reopening the same profile keeps the values from the last composition only while this
        // group stays composed.
        val editName = remember(profileId) {
            mutableStateOf(viewModel.profileToEdit?.name ?: "")
        }
        val editDescription = remember(profileId) {
            mutableStateOf(viewModel.profileToEdit?.description ?: "")
        }
        val editIsSample = remember(profileId) {
            // Any isSample value other than 1 starts the checkbox unchecked.
            mutableStateOf(viewModel.profileToEdit?.isSample == 1)
        }
        val focusRequester = remember { FocusRequester() }
        // Remembered inside the if, so the flag is forgotten each time the edit dialog closes and
        // starts false when it reopens.
        var wasUpdating by remember { mutableStateOf(false) }
        // Read during composition, so the effect below sees the error state that went with the
        // isUpdating value that launched it.
        val updateError = viewModel.errorMessage

        androidx.compose.runtime.LaunchedEffect(viewModel.isUpdating) {
            // The dialog closes itself only after an update goes from running to finished with no
            // error. A failed update keeps it open with the edited text.
            if (wasUpdating && !viewModel.isUpdating && updateError == null) {
                viewModel.dismissEditDialog()
            }
            wasUpdating = viewModel.isUpdating
        }

        // dismissOnClickOutside is off, so a stray tap outside cannot throw away edits. Back and
        // Cancel still close it through dismissEditDialog.
        AlertDialog(
            onDismissRequest = { viewModel.dismissEditDialog() },
            properties = androidx.compose.ui.window.DialogProperties(dismissOnClickOutside = false),
            confirmButton = {
                StyleProfileConfirmButton(viewModel, editName, editDescription, editIsSample)
            },
            dismissButton = {
                StyleProfileCancelButton(viewModel)
            },
            title = { Text("Edit Profile") },
            text = {
                EditProfileDialogBody(focusRequester, editName, editDescription, editIsSample)
            }
        )
    }
}

/**
 * Passed as the pull-refresh callback. The refreshing flag itself comes from the view model.
 */
private fun refreshProfiles(model: StyleProfileViewModel) {
    model.pullToRefresh()
}

/**
 * Top bar with a title and one action button. The four states are owned by the caller. Only the
 * last is the screen's create-dialog flag.
 */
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
                        setStringState12(searchQuery, "")
                        setStringState15(sortOption, "")
                        delete_mode.setFlagTwo(false)
                        showCreateMenu.setFlagOne(true)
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
            // 1dp divider under the row, in the theme's top-bar divider color.
            HorizontalDivider(color = topBarColor.topBarDivider, thickness = 1.dp)
        }
    }
}

/**
 * These extension helpers each read or write the value of the MutableState they are called on,
 * with no other checks.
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

// Content of the new style profile category dialog: the category and description fields,
// the sample data row, the cancel and save buttons and the hint bar.
@Composable
fun StyleProfileEditContent(
    requester: FocusRequester,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    sampleState: MutableState<Boolean>,
    model: StyleProfileViewModel,
    dialogState: MutableState<Boolean>
) {
    // Laid out top to bottom: title, fields, an optional sample-data row and the buttons. The hint
    // bar is drawn over the fields.
    Column(
        modifier = Modifier
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "新增范文类别", style = MaterialTheme.typography.titleMedium)

        // Hint floats on top of the Column — not in normal layout flow
        val hintState = remember { mutableStateOf(false) }
        // Shown only when neither this dialog's local flag nor the persisted setting marks the
        // hint as dismissed. The local flag hides it at once, and the setting keeps it hidden in
        // later dialogs.
        val hintVisible = isHintDismissed(hintState) == false
            && !SettingsManager.profileCategoryHintDismissed

        Spacer(modifier = Modifier.height(16.dp))

        // The Box lets FloatingHintBar sit over the fields at the top-start corner without moving
        // them down.
        Box(contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Edits over 16 characters are dropped whole by onNameChange, and the counter
                // below shows the current length out of 16.
                OutlinedTextField(
                    value = stateText(nameState),
                    onValueChange = { onNameChange(nameState, it) },
                    label = { Text("类别名称") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    singleLine = true,
                    supportingText = { NameCounter(nameState) },
                    colors = dialogTextFieldColors()
                )

                Spacer(modifier = Modifier.height(4.dp))

                // Same whole-edit rule as the name field, but the limit is 64. Up to three lines
                // show before the field scrolls.
                OutlinedTextField(
                    value = stateText(descriptionState),
                    onValueChange = { onDescriptionChange(descriptionState, it) },
                    label = { Text("写作要求") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    supportingText = { DescriptionCounter(descriptionState) },
                    colors = dialogTextFieldColors()
                )

                // Sample checkbox row, shown only when userType == -1
                if (TokenManager.userType == -1) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // The row's click flips the flag, and the checkbox's own callback sets the
                    // value it reports, so tapping the label or the box both change it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggleDefaultSelected(sampleState) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = sampleState.getFlagOne(),
                            onCheckedChange = { onDefaultSelectedChange(sampleState, it) },
                            modifier = Modifier
                                .size(24.dp)
                                .scale(0.75f)
                        )
                        Text(
                            text = "设置为示例数据",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only hides the dialog. The typed fields stay in the screen's states.
                    TextButton(onClick = { dismissCreateDialog(dialogState) }) { Text("取消") }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Disabled while a create runs or the name is blank, so whitespace-only names
                    // cannot be sent and repeated taps do not send twice.
                    TextButton(
                        onClick = { confirmCreate(model, nameState, descriptionState, sampleState) },
                        enabled = !model.isCreating && stateText(nameState).isNotBlank()
                    ) {
                        // The TextButton content lambda is a RowScope, the receiver of
                        // CreateButtonLabel.
                        CreateButtonLabel(model)
                    }
                }
            }

            // Declared last in the Box, so it draws on top of the field column.
            FloatingHintBar(
                visible = hintVisible,
                text = "用于管理不同风格的范文",
                onDismiss = { dismissCategoryHint(hintState) },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
    }
}

/**
 * fieldText, checkedOf and setChecked read or write the state's value directly and serve the edit
 * dialog body.
 */
private fun fieldText(state: MutableState<String>): String {
    return state.value
}

private fun checkedOf(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setChecked(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun styleProfileListScreenLambda117(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun styleProfileListScreenLambda118(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// 关闭编辑对话框
internal fun styleProfileListScreenLambda121Lambda120(model: StyleProfileViewModel) {
    // Closes the edit dialog through the view model, the same call used by its cancel button and
    // dismiss request.
    model.dismissEditDialog()
}

/**
 * Body of the edit dialog: name, description and the sample-data flag. requester lets the caller
 * move focus into the name field.
 */
@Composable
internal fun EditProfileDialogBody(
    requester: FocusRequester,
    name: MutableState<String>,
    description: MutableState<String>,
    isSample: MutableState<Boolean>,
) {
    // Edit dialog fields use the same 16 and 64 limits as the create dialog, through their own
    // handlers and counters.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // focusRequester is attached here, so a requestFocus from the caller lands in the name
        // field.
        OutlinedTextField(
            value = fieldText(name),
            onValueChange = { onNameChanged(name, it) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester),
            label = { Text("名称") },
            singleLine = true,
            supportingText = {
                NameLengthCounter(name)
            },
            colors = dialogTextFieldColors()
        )
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = fieldText(description),
            onValueChange = { onDescriptionChanged(description, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("描述") },
            maxLines = 3,
            supportingText = {
                DescriptionLengthCounter(description)
            },
            colors = dialogTextFieldColors()
        )
        // userType == -1 时显示"设置为示例数据"复选框
        if (TokenManager.userType == -1) {
            Spacer(Modifier.height(4.dp))
            // The whole row is clickable, so tapping the label text also calls the handler with
            // isSample, not just the checkbox itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { toggleFlagState(isSample) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sets the reported value. The row's click toggles it instead, so both paths
                // change the same isSample state.
                Checkbox(
                    checked = checkedOf(isSample),
                    onCheckedChange = { setChecked(isSample, it) },
                    modifier = Modifier
                        .size(24.dp)
                        .scale(0.75f)
                )
                Text(
                    "设置为示例数据",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun NameLengthCounter(state: MutableState<String>) {
    // Length counts UTF-16 chars of the current value, matching the 16-char check in
    // onNameChanged.
    Text("${state.value.length}/16")
}

@Composable
private fun DescriptionLengthCounter(state: MutableState<String>) {
    // Same counting as the name counter, against the 64-char limit in onDescriptionChanged.
    Text("${state.value.length}/64")
}

@Composable
private fun StyleProfileConfirmButton(
    model: StyleProfileViewModel,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    flagState: MutableState<Boolean>,
) {
    // Sends the sample flag as 1 or 0. The dialog is closed by the screen's isUpdating effect, not
    // by this click.
    TextButton(
        onClick = {
            model.confirmEdit(nameState.value, descriptionState.value, if (flagState.value) 1 else 0)
        },
        enabled = if (!model.isUpdating && nameState.value.isNotBlank()) true else false,
    ) {
        // While updating, a small spinner sits before the label inside the button's row.
        if (model.isUpdating) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("确定")
    }
}

@Composable
private fun StyleProfileCancelButton(model: StyleProfileViewModel) {
    // Only asks the view model to close. Edited values are dropped with the dialog's remembered
    // state.
    TextButton(onClick = { model.dismissEditDialog() }) {
        Text("取消")
    }
}

/**
 * 为给定的 profile 名称返回预定义颜色的索引（基于 hashCode）
 */
fun avatarColorIndex(name: String): Int {
    // Mixes hashCode bits with xor-shifts and wrapping Int multiplies so names with close hash
    // codes tend to land on different colors. toInt() turns the Long literals into their wrapped
    // 32-bit values.
    var h = name.hashCode()
    h = h xor (h ushr 16)
    h *= 0x85ebca6b.toInt()
    h = h xor (h ushr 13)
    h *= 0xc2b2ae35.toInt()
    h = h xor (h ushr 16)
    // Kotlin's mod takes the sign of the divisor, so with 24 colors the result is always 0..23.
    // Example: h = -5 gives 19.
    var idx = h.mod(avatarColors.size)
    if (idx < 0) idx += avatarColors.size
    return idx
}

/**
 * 为给定的 profile 名称返回预定义颜色（基于 hashCode）
 * 自定义风格使用固定颜色
 */
fun avatarColor(name: String, profileId: String? = null): Color {
    // Precedence: a color from ProfileColorState for the profile id wins, then the fixed gray for
    // the literal name, then the hashed preset.
    ProfileColorState.colorOf(profileId)?.let { return it }

    if (name == "自定义") {
        return customStyleAvatarColor
    }

    // Without a stored color, the same name always maps to the same preset, because the index
    // depends only on the name.
    return avatarColors[avatarColorIndex(name)]
}

/**
 * 获取暗色主题下的头像颜色
 * 深色的预设颜色会提亮，其他颜色会变深
 */
fun avatarColorDark(name: String, profileId: String? = null): Color {
    // Starts from the light-theme result, so stored overrides and the custom gray get the same
    // dark-theme treatment.
    val lightColor = avatarColor(name, profileId)

    // 深色的预设颜色与白色混合以提亮
    if(darkAvatarColors.contains(lightColor))  {
        // Half-way blend toward white. Any color equal to one of the six dark presets is
        // lightened, whether it came from the hash or from a stored pick.
        return lerp(lightColor, Color.White, 0.5f)
    }

    // 其他颜色（如自定义风格的灰色）按比例降低 RGB 分量使其变深
    // 透明度保持不变
    return lightColor.copy(
        red = lightColor.red * 0.7f,
        green = lightColor.green * 0.7f,
        blue = lightColor.blue * 0.7f
    )
}

/**
 * Builds the dispose result that writes the list's first visible index and offset into the view
 * model. The screen restores from these on its next listState.
 */
private fun DisposableEffectScope.StyleProfileListScreenOnDispose(
    model: StyleProfileViewModel,
    listState: LazyListState,
): DisposableEffectResult {
    return onDispose {
        model.saveScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    }
}

/**
 * These setters each write the value straight to the state, with no checks. The length limits live
 * in the change handlers.
 */
private fun setStringState12(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState15(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setProfileState(state: MutableState<StyleProfile?>, value: StyleProfile?) {
    state.value = value
}

/**
 * A change that would pass 16 chars is ignored whole, not cut. Example: 15 chars plus a 3-char
 * paste gives 18, so the field stays at 15.
 */
private fun onNameChanged(state: MutableState<String>, value: String) {
    if (value.length <= 16) {
        setNameState(state, value)
    }
}

/**
 * Same whole-change rule with a 64-char limit.
 */
private fun onDescriptionChanged(state: MutableState<String>, value: String) {
    if (value.length <= 64) {
        setDescriptionState(state, value)
    }
}

/**
 * Flips the current value. Used by the edit dialog's clickable row.
 */
private fun toggleFlagState(state: MutableState<Boolean>) {
    state.value = !state.value
}

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNameState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescriptionState(state: MutableState<String>, value: String) {
    state.value = value
}

// One list item per profile, keyed by the profile id.
private fun LazyListScope.addProfileItems(
    viewModel: StyleProfileViewModel,
    haptics: HapticFeedback,
    onProfileClick: (StyleProfile) -> Unit,
    onViewGeneratedArticles: (StyleProfile) -> Unit,
    colorPickerProfile: MutableState<StyleProfile?>
) {
    val profiles = viewModel.profiles
    // Items are counted and keyed from one read of the list. Each profile id must be unique,
    // because LazyColumn rejects duplicate keys.
    items(profiles.size, key = { index -> profiles[index].id }) {
        // The row content is built from the list and index with the screen's callbacks and the
        // picker state, and run in this item's scope.
        StyleProfileItemLambda(profiles, viewModel, haptics, onProfileClick, onViewGeneratedArticles, colorPickerProfile).invoke(this, it)
    }
}

private fun MutableState<Boolean>.getItemFlag(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setItemFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<Offset>.getItemOffset(): Offset {
    return this.value
}

private fun MutableState<Offset>.setItemOffset(value: Offset) {
    this.value = value
}

private fun resetFlag(state: MutableState<Boolean>) {
    state.setItemFlag(false)
}

/**
 * Create-dialog content. The dialog turns off platform width, so this centers a surface across the
 * screen.
 */
@Composable
fun StyleProfileSurface(
    name: MutableState<String>,
    description: MutableState<String>,
    isSample: MutableState<Boolean>,
    viewModel: StyleProfileViewModel,
    dialogVisible: MutableState<Boolean>
) {
    // Created here and passed down to the name field. It lasts as long as this surface stays
    // composed.
    val focusRequester = remember { FocusRequester() }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Width is the dialog's width minus 32dp on each side, because the dialog no longer uses
        // the platform default width.
        Surface(
            modifier = Modifier.padding(horizontal = 32.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
        ) {
            StyleProfileEditContent(focusRequester, name, description, isSample, viewModel, dialogVisible)
        }
    }
}

// Part of the StyleProfileListScreen file's top-level functions. This part holds the
// state helpers, input handlers, counters and dialog buttons used by the profile
// create, color and delete dialogs.

private fun isHintDismissed(state: MutableState<Boolean>) = state.value
/**
 * Writes only the local hint flag. dismissCategoryHint also writes the persisted setting.
 */
private fun setHintDismissed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Names longer than 16 characters are rejected.
private fun onNameChange(state: MutableState<String>, it: String) {
    // Create-dialog name handler. A change over 16 chars is dropped whole, as in onNameChanged.
    if (it.length <= 16) {
        setNameState(state, it)
    }
}

@Composable
private fun NameCounter(state: MutableState<String>) {
    // Shows the current length against the 16-char limit.
    Text(text = "${stateText(state).length}/16")
}

// Descriptions longer than 64 characters are rejected.
private fun onDescriptionChange(state: MutableState<String>, it: String) {
    // Create-dialog description handler with the 64-char limit. A longer change leaves the old
    // text.
    if (it.length <= 64) {
        setDescriptionState(state, it)
    }
}

@Composable
private fun DescriptionCounter(state: MutableState<String>) {
    Text(text = "${stateText(state).length}/64")
}

private fun toggleDefaultSelected(state: MutableState<Boolean>) {
    // Flips the sample flag. Used by the clickable row in the create dialog.
    setFlagState(state, !state.getFlagOne())
}

private fun onDefaultSelectedChange(state: MutableState<Boolean>, z: Boolean) {
    setFlagState(state, z)
}

/**
 * Writes false to the create dialog's visibility flag.
 */
private fun dismissCreateDialog(state: MutableState<Boolean>) {
    setFlagState(state, false)
}

// The default flag is passed to the view model as 1 or 0.
private fun confirmCreate(
    model: StyleProfileViewModel,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    defaultState: MutableState<Boolean>
) {
    // The name is sent as typed, with no trimming. The save button's isNotBlank check only blocks
    // whitespace-only names.
    model.addProfile(
        stateText(nameState),
        stateText(descriptionState),
        if (defaultState.getFlagOne()) 1 else 0
    )
}

@Composable
private fun RowScope.CreateButtonLabel(model: StyleProfileViewModel) {
    // The spinner shows while the view model reports a create in progress.
    if (model.isCreating) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("确定")
}

private fun dismissCategoryHint(state: MutableState<Boolean>) {
    // Sets both flags so the hint hides at once and stays hidden in later dialogs.
    setHintDismissed(state, true)
    SettingsManager.profileCategoryHintDismissed = true
}

private fun onColorPicked(
    model: StyleProfileViewModel,
    profile: StyleProfile,
    color: Color,
    state: MutableState<StyleProfile?>
) {
    // Clears the picker target first so the dialog leaves composition, then stores the chosen
    // color.
    setProfileState(state, null)
    model.updateProfileColor(profile, color)
}

private fun dismissColorDialog(state: MutableState<StyleProfile?>) {
    // Clearing the target closes the color picker.
    setProfileState(state, null)
}

private fun dismissDeleteDialog(model: StyleProfileViewModel) {
    model.dismissDeleteDialog()
}

@Composable
private fun DeleteDialogText(model: StyleProfileViewModel) {
    // Reads the name of the profile pending deletion each time the dialog recomposes.
    Text("确定要删除「${model.profileToDelete?.name}」吗？")
}

@Composable
private fun ConfirmDeleteButton(model: StyleProfileViewModel) {
    // The click lambda is remembered per model, and the button turns off while a delete runs to
    // prevent a second request.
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

// ── Parts of the screen named above that no piece holds ──

@Composable
private fun AiWriterIcon() {
    // Top bar's action icon. Its content description is the same text as the add card's label.
    Icon(Icons.Default.Add, contentDescription = "新增范文类别")
}

@Composable
private fun StyleProfileLoadingState() {
    // Fills the content area and centers an indeterminate spinner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun StyleProfileEmptyState(message: String, actionText: String, onAction: () -> Unit) {
    // Centered message with one text action. The screen's action opens the create dialog.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        TextButton(onClick = onAction) { Text(actionText) }
    }
}

@Composable
private fun AddProfileTriggerCard(hasProfiles: Boolean, onClick: () -> Unit) {
    // The whole row is the click target. Its icon has no content description because the text
    // beside it labels the action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(12.dp))
        Text("新增范文类别", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ErrorCard(message: String, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the message take the free width, so the close button stays at the end.
        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("关闭") }
    }
}

@Composable
private fun ProfileColorPickerDialog(
    currentColor: Color,
    showReset: Boolean,
    onColorSelected: (Color) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping a swatch calls onColorSelected right away. There is no separate confirm step.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改颜色") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                profileColorPickerRows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { color ->
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .then(
                                        if (color == currentColor) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                        else Modifier
                                    )
                                    .clickable { onColorSelected(color) }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (showReset) {
                // Shown only when showReset is true. With no reset, the confirm slot is left
                // empty.
                TextButton(onClick = onReset) { Text("恢复默认") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
