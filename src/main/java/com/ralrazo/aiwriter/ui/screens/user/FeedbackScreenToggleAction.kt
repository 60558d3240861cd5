/*
 * A no-argument click callback that passes one fixed message's user id, together with the shared
 * selected-id state, to toggleSelection.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.FeedbackMessage

internal class FeedbackScreenToggleAction(
    private val message: FeedbackMessage,
    private val selectedUserIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        toggleSelection(selectedUserIds, message.userId)
    }
}
