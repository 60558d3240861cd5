package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.model.StyleProfile

// One list item per profile, keyed by the profile id.
private fun LazyListScope.addProfileItems(
    state: StyleProfileViewModel,
    haptics: HapticFeedback,
    firstAction: (StyleProfile) -> Unit,
    secondAction: (StyleProfile) -> Unit,
    selectedProfile: MutableState<StyleProfile?>
) {
    // Read once so the key lambda and each item block index into the same list instance.
    val profiles = state.profiles
    // Keys must be unique: a duplicate profile id makes the lazy list throw. Keying by id keeps
    // each row's remembered state with its profile when the list is reordered.
    items(profiles.size, key = { index -> profiles[index].id }) {
        StyleProfileItemBlock(profiles = profiles, index = it, state = state, haptics = haptics, firstAction = firstAction, secondAction = secondAction, selectedProfile = selectedProfile)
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
    setFlag(state, false)
}

@Composable
fun styleProfileSurface(
    profile: MutableState<Boolean>,
    profile2: MutableState<Boolean>,
    importOffSet: MutableState<Offset>,
    state: StyleProfileViewModel,
    flagState: MutableState<Boolean>
) {
    // Remembered so the same FocusRequester survives recomposition; a new one each pass would lose
    // any focus request attached to it.
    val focusRequester = remember { FocusRequester() }

    // Fills the available space so the card can be centred in it, with 32dp kept clear on each
    // side.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.padding(horizontal = 32.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
        ) {
            styleProfileContent(focusRequester, profile, profile2, importOffSet, state, flagState)
        }
    }
}
