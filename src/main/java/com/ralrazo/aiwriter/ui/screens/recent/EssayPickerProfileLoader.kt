/*
 * Fetches style profiles from the network into a Compose state holder, taking a different path
 * depending on whether cached profiles were already shown.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun loadStyleProfiles(
    hadCache: Boolean,
    profiles: MutableState<List<StyleProfile>>
) {
    // Without a cache, a failed fetch leaves the list unchanged and exceptions reach the caller.
    if (!hadCache) {
        when (val result = AppRepository.fetchStyleProfilesFromNetwork()) {
            is NetworkResult.Success -> profiles.value = result.data
            else -> {}
        }
    } else {
        try {
            when (val result = AppRepository.fetchStyleProfilesFromNetwork()) {
                is NetworkResult.Success -> {
                    // With a cache, the state is written only when the fetched list differs from
                    // the shown one.
                    if (result.data != profiles.value) {
                        profiles.value = result.data
                    }
                }
                else -> {}
            }
        } catch (_: Exception) {
        }
    }
}
