/*
 * Creates a sample essay for the create-profile-and-essay flow through one repository call.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * Passes all four arguments through in order and returns the repository's NetworkResult as is,
 * without checks.
 */
suspend fun createSampleEssayForCreateProfileAndEssay(
    profileId: Int,
    title: String,
    essayContent: String,
    profileIsSave: Int,
): NetworkResult<SampleEssay> =
    AppRepository.createSampleEssayToNetwork(profileId, title, essayContent, profileIsSave)
