/*
 * Gives the receive-essay dialog code one suspend call for the style-profile list.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * Uses the same repository fetch as fetchStyleProfilesForCreateProfileAndEssay.
 */
suspend fun fetchStyleProfilesForReceiveEssayDialog(): NetworkResult<List<StyleProfile>> =
    AppRepository.fetchStyleProfilesFromNetwork()
