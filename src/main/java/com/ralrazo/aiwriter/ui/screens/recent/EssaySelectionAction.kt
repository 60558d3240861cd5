/*
 * Builds a click handler for essay selection that keeps every selected essay from one locked
 * profile, caps the selection at three, and sets noReference whenever nothing is selected.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * Returns a lambda that toggles selection of an essay, allowing at most 3 essays from one profile.
 */
internal fun EssaySelectionAction(
    isSelected: Boolean,
    essay: SampleEssay,
    isDifferentProfile: Boolean,
    context: Context,
    selectedEssayIds: MutableState<Set<String>>,
    lockedProfileId: MutableState<String?>,
    noReference: MutableState<Boolean>
): () -> Unit = {
    if (isSelected) {
        selectedEssayIds.value = selectedEssayIds.value - essay.id
        // The profile unlocks once the last essay is deselected.
        if (selectedEssayIds.value.isEmpty()) {
            lockedProfileId.value = null
        }
        noReference.value = selectedEssayIds.value.isEmpty()
    } else {
        // A pick from another profile replaces the selection instead of mixing with it. For
        // example, {a,b} from P1 followed by c from P2 gives {c}, locked to P2.
        if (isDifferentProfile) {
            selectedEssayIds.value = setOf(essay.id)
            lockedProfileId.value = essay.profileId
            noReference.value = false
        } else if (selectedEssayIds.value.size >= 3) {
            ToastHelper.show(context, "最多选择3篇范文")
        } else {
            selectedEssayIds.value = selectedEssayIds.value + essay.id
            lockedProfileId.value = essay.profileId
            noReference.value = false
        }
    }
}
