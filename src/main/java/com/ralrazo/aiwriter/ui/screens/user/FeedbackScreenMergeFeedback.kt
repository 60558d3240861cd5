/*
 * Converts fetched feedback responses to domain messages, merges them into the repository cache,
 * and then returns the cache's current contents.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.FeedbackResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Merges a successfully-fetched thread into [AppRepository.getCachedFeedback] and returns the
 * cached snapshot afterwards.
 */
internal class FeedbackScreenMergeFeedback(
    private val result: NetworkResult<List<FeedbackResponse>>,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<FeedbackMessage> {
        // Only a Success result is valid here; any other variant makes this cast throw.
        val domainItems = (result as NetworkResult.Success<List<FeedbackResponse>>).data.map { it.toDomain() }
        AppRepository.mergeNewFeedback(domainItems)
        // Returns the whole cached list, not just the newly merged items.
        return AppRepository.getCachedFeedback()
    }
}
