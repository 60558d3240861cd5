/*
 * Removes the new-notice callback when the Compose effect is disposed.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.aiwriter.data.repository.SystemNoticePollingManager

/**
 * 新消息监听器的 DisposableEffect 清理。
 */
class NewNoticeListenerDisposer : DisposableEffectResult {
  override fun dispose() {
    // Assigns null unconditionally, which clears whatever callback is stored at this moment.
    SystemNoticePollingManager.onNewNoticeChanged = null
  }
}
