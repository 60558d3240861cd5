/*
 * Fills one profile's entry in the per-profile essay map by reading the repository first and
 * falling back to a network fetch.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * Loads the finished sample essays of a profile, from the repository or else the network.
 */
internal suspend fun loadSampleEssays(
    profileId: String,
    loadedEssaysByProfile: MutableState<Map<String, List<SampleEssay>>>
) {
    var essays = AppRepository.getSampleEssaysByProfileId(profileId)
    if (essays.isEmpty()) {
        // A non-numeric id skips the network, so its entry ends up as an empty list.
        val profileIdInt = profileId.toIntOrNull()
        if (profileIdInt != null) {
            when (val result = AppRepository.fetchSampleEssaysFromNetwork(profileIdInt)) {
                is NetworkResult.Success -> essays = result.data
                else -> {}
            }
        }
    }
    // Only essays whose done equals 1 are stored, and the map is replaced by a copy with this key
    // set.
    val activeEssays = essays.filter { it.done == 1 }
    loadedEssaysByProfile.value += (profileId to activeEssays)
}
