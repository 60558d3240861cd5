/*
 * Holds fixed Compose content for a settings screen: a back icon, a label for revoking privacy
 * consent, and the titles, bodies and button labels for confirming a hint reset or a consent
 * revocation. Each slot is a stored lambda, so a caller can pass it straight into a component's
 * content parameter. The RowScope receivers let the button labels be used where Row content is
 * expected.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralrazo.aiwriter.ui.components.ChevronBackIcon

public object SettingsScreenSlots {
  internal val BackIcon: @Composable () -> Unit = {
    ChevronBackIcon()
  }

  /**
   * The error color marks revoking consent as a destructive action.
   */
  internal val RevokeConsentLabel: @Composable RowScope.() -> Unit = {
          Text(
            text = "撤回隐私同意",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,)
      }

  internal val ResetHintsConfirmLabel: @Composable RowScope.() -> Unit = {
          Text(
            text = "确定",)
      }

  internal val ResetHintsCancelLabel: @Composable RowScope.() -> Unit = {
          Text(
            text = "取消",)
      }

  internal val ResetHintsTitle: @Composable () -> Unit = {
          Text(
            text = "重置新手提示栏",
            style = MaterialTheme.typography.titleMedium,)
      }

  internal val ResetHintsText: @Composable () -> Unit = {
          Text(
            text = "确定要重置新手提示栏吗？重置后，已关闭的提示栏将重新显示。",)
      }

  /**
   * Only this confirm label uses the error color; the reset-hints confirm keeps the default text
   * color.
   */
  internal val RevokeConfirmLabel: @Composable RowScope.() -> Unit = {
          Text(
            text = "确定",
            color = MaterialTheme.colorScheme.error,)
      }

  internal val RevokeCancelLabel: @Composable RowScope.() -> Unit = {
          Text(
            text = "取消",)
      }

  internal val RevokeTitle: @Composable () -> Unit = {
          Text(
            text = "撤回隐私同意",
            style = MaterialTheme.typography.titleMedium,)
      }

  /**
   * The body says revoking stops further use of the app but keeps data, and agreeing to the
   * privacy terms again restores access.
   */
  internal val RevokeText: @Composable () -> Unit = {
          Text(
            text = "撤回同意将无法继续使用该软件，但不会删除数据，用户再次同意隐私协议即可继续使用，确定要撤回吗？",
            style = MaterialTheme.typography.bodyMedium,)
      }
}
