/*
 * Gives the create-profile-and-essay code one suspend call for the style-profile list.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * Returns AppRepository.fetchStyleProfilesFromNetwork's NetworkResult unchanged.
 */
suspend fun fetchStyleProfilesForCreateProfileAndEssay(): NetworkResult<List<StyleProfile>> =
    AppRepository.fetchStyleProfilesFromNetwork()
