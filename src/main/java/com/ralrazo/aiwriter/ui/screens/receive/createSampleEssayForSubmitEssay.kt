/*
 * Creates a sample essay for essay submission through the same repository call used by
 * createSampleEssayForCreateProfileAndEssay.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * editorTitle and editingEssayIsSave fill the title and profileIsSave positions, and the
 * NetworkResult is returned untouched.
 */
suspend fun createSampleEssayForSubmitEssay(
    profileId: Int,
    editorTitle: String,
    essayContent: String,
    editingEssayIsSave: Int,
): NetworkResult<SampleEssay> =
    AppRepository.createSampleEssayToNetwork(
        profileId, editorTitle, essayContent, editingEssayIsSave
    )
