package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

suspend fun saveEssayAndPendingTaskForSubmitEssay(result: NetworkResult<SampleEssay>): Long {
    // Callers must pass a Success; other results throw before any task is touched.
    val essay = (result as NetworkResult.Success).data
    // Replace any existing pending task of type 0 for this essay with a new one
    PendingTaskRepository.deleteByTaskTypeAndTargetId(0, essay.id)
    // Must follow the delete, or the new task would be removed too.
    return PendingTaskRepository.insertTask(0, essay.id)
}
