/*
 * Removes the red-dot callback when the Compose effect is disposed.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.aiwriter.data.repository.TaskPollingManager

/**
 * 红点监听器的 DisposableEffect 清理。
 */
class RedDotListenerDisposer : DisposableEffectResult {
  override fun dispose() {
    // Assigns null unconditionally, which clears whatever callback is currently stored.
    TaskPollingManager.onRedDotChanged = null
  }
}
