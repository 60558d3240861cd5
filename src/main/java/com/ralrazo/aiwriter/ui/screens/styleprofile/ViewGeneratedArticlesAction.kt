/*
 * Menu action that opens a profile's generated articles after hiding the menu, restoring scroll
 * and marking the profile clicked, as a plain tap does, then passes the profile id on.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.StyleProfile

internal class ViewGeneratedArticlesAction(
    private val viewModel: StyleProfileViewModel,
    private val profile: StyleProfile,
    private val onViewGeneratedArticles: (String) -> Unit,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        viewModel.triggerRestoreScroll()
        viewModel.markProfileClicked(profile.id)
        onViewGeneratedArticles(profile.id)
    }
}
