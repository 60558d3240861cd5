/*
 * Removes the new-feedback callback when the Compose effect is disposed.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.aiwriter.data.repository.FeedbackPollingManager

/**
 * 反馈回复监听器的 DisposableEffect 清理。
 */
class NewFeedbackListenerDisposer : DisposableEffectResult {
  override fun dispose() {
    // Assigns null unconditionally, which clears whatever callback is stored at this moment.
    FeedbackPollingManager.onNewFeedbackChanged = null
  }
}
