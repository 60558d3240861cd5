package com.ralrazo.aiwriter.ui.screens.user

/**
 * Returns true once the count is above zero.
 */
internal object FeedbackScreenPositiveCount {
    /**
     * Zero and negative counts both give false; only one or more passes.
     */
    suspend operator fun invoke(count: Int): Boolean = count > 0
}
