/*
 * Carries the current generation model, defaulting to "auto", plus the available options.
 */
package com.ralrazo.aiwriter.data.network.dto

data class GenerationModelResponse(
    val model: String = "auto",
    val available: List<String> = emptyList(),
)
