/*
 * Builds a click handler that either collapses an expanded profile or expands it, loading its
 * essays when needed and marking it for reveal. The state lives in holders owned by the caller,
 * and each change assigns a new set.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile

import kotlinx.coroutines.CoroutineScope

/**
 * Returns a lambda that toggles expansion for a profile; expanding also loads its essays if needed and triggers reveal.
 */
fun EssayProfileToggleAction(
    isExpanded: Boolean,
    profile: StyleProfile,
    isLoaded: Boolean,
    expandedProfileIds: MutableState<Set<String>>,
    coroutineScope: CoroutineScope,
    loadingProfileIds: MutableState<Set<String>>,
    loadedEssaysByProfile: MutableState<Map<String, List<SampleEssay>>>,
    revealTargetId: MutableState<String>,
    revealSeq: MutableIntState
): () -> Unit = toggle@{
    // Collapsing returns early, so no load or reveal happens.
    if (isExpanded) {
        expandedProfileIds.value = expandedProfileIds.value - profile.id
        return@toggle
    }
    expandedProfileIds.value = expandedProfileIds.value + profile.id

    // An already loaded profile skips the fetch and is only revealed.
    if (!isLoaded) {
        loadEssaysForProfile(
            coroutineScope = coroutineScope,
            loadingProfileIds = loadingProfileIds,
            loadedEssaysByProfile = loadedEssaysByProfile,
            profileId = profile.id
        )
    }

    // 记录要展示的风格，并递增序号以触发展示
    revealTargetId.value = profile.id
    // Bumping the counter signals a reveal even when the target id is the same as before.
    revealSeq.intValue++
}
