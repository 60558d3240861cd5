/*
 * Creates a style profile through the repository, trimming only the description.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * trimmedName is passed as given, so " a " reaches the repository with its spaces.
 */
suspend fun createStyleProfileForCreateProfileAndEssay(
    trimmedName: String,
    profileDescription: String,
): NetworkResult<StyleProfile> =
    AppRepository.createStyleProfileToNetwork(trimmedName, profileDescription.trim())
