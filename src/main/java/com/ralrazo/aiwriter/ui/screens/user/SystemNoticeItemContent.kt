/*
 * Renders one row of the notice list by index. It takes the notice from the captured list and
 * decides whether it shows as read. It then draws the notice with a click handler and, for every
 * notice except the last, a thin divider. The handler gets the clicked-ids, notices and
 * detail-notice states, so its effects reach the rest of the screen through that shared state.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.model.Notice

import kotlinx.coroutines.CoroutineScope

class SystemNoticeItemContent(
    private val items: List<Notice>,
    private val readIdsOnInit: Set<Int>,
    private val coroutineScope: CoroutineScope,
    private val clickedReadIdsState: MutableState<Set<Int>>,
    private val noticesState: MutableState<List<Notice>>,
    private val detailNoticeState: MutableState<Notice?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val notice = items[index]
        // A notice counts as read if it was read when the screen opened or has been clicked since.
        // Reading clickedReadIdsState here makes the row recompose when that set changes.
        val isRead = notice.id in readIdsOnInit || notice.id in clickedReadIdsState.value
        // Keyed on the notice and scope, so the same handler survives recomposition until either
        // of them changes.
        val onClick = remember(notice, coroutineScope) {
            NoticeClickHandler(
                notice = notice,
                scope = coroutineScope,
                clickedReadIds = clickedReadIdsState,
                notices = noticesState,
                detailNotice = detailNoticeState
            )
        }
        NoticeItem(
            notice = notice,
            isRead = isRead,
            onClick = onClick
        )
        // No divider after the last notice
        if (notice != noticesState.value.last()) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.3.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }
    }
}
