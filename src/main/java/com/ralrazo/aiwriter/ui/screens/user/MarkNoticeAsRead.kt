/*
 * Asks AppRepository to mark one notice as read, passing along the set of ids currently in the
 * list.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun markNoticeAsRead(notice: Notice, notices: MutableState<List<Notice>>) {
    AppRepository.markNoticeRead(notice.id, notices.value.map { it.id }.toSet())
}
