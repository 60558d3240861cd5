/*
 * Renders one row of a lazy feedback list. It looks up the message at the given index and checks
 * whether that message's user id is in the shared selected-id set. It then draws the bubble with
 * that flag and a click handler, followed by an 8 dp gap.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.FeedbackMessage

internal class FeedbackScreenItemContent(
    private val items: List<FeedbackMessage>,
    private val isAdmin: Boolean,
    private val selectedUserIds: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, otherwise the lookup throws.
        val msg = items[index]
        val isSelected = selectedUserIds.value.contains(msg.userId)
        // Stable click handler per message so a selection-only recomposition diff on a single item
        // doesn't invalidate every bubble's onClick lambda.
        val toggle = remember(msg) { FeedbackScreenToggleAction(msg, selectedUserIds) }
        FeedbackBubble(msg, isAdmin, isSelected, toggle)

        Spacer(modifier = Modifier.height(8.dp))
    }
}
