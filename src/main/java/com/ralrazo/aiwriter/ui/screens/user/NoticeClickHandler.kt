/*
 * Click action for one notice: it records the id as clicked, marks the notice read in a coroutine,
 * and shows it as the detail notice.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NoticeClickHandler(
    private val notice: Notice,
    private val scope: CoroutineScope,
    private val clickedReadIds: MutableState<Set<Int>>,
    private val notices: MutableState<List<Notice>>,
    private val detailNotice: MutableState<Notice?>
) : () -> Unit {
    override fun invoke() {
        clickedReadIds.value = clickedReadIds.value + notice.id
        // The read call is launched, not awaited, so the detail opens without waiting for it.
        scope.launch { markNoticeAsRead(notice, notices) }
        detailNotice.value = notice
    }
}
