package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

suspend fun saveEssayAndPendingTaskForCreateProfileAndEssay(essayResult: NetworkResult<SampleEssay>): Long {
    // Only a Success is handled; any other result throws before tasks change.
    val essay = (essayResult as NetworkResult.Success).data
    // Replace any existing pending task of type 0 for this essay with a new one
    PendingTaskRepository.deleteByTaskTypeAndTargetId(0, essay.id)
    // Insert runs after the delete, so the new task survives it.
    return PendingTaskRepository.insertTask(0, essay.id)
}
