/*
 * Holds the prebuilt composable lambdas for the upgrade membership screen as vals in an object, so
 * each one is created once and the same instance is handed to its slot on every recomposition. The
 * receiver types decide where each fits: RowScope lambdas suit Row-based content slots such as a
 * Material3 Button's, the AnimatedVisibilityScope one suits AnimatedVisibility content, and plain
 * lambdas suit any composable slot.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.ui.components.ChevronBackIcon

// Shared composable lambdas used by the upgrade membership screen.
internal object UpgradeMembershipSlots {
    /**
     * Plain slot that only delegates to ChevronBackIcon, usable wherever a receiverless composable
     * is expected.
     */
    internal val BackIcon: @Composable () -> Unit = {
        ChevronBackIcon()
    }

    /**
     * The RowScope receiver lets this retry text be passed directly as a button's content row.
     */
    internal val RetryLabel: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    // Content of the surface shown while the payment result is being confirmed.
    internal val PaymentCheckingMessage: @Composable () -> Unit = {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A small spinner with a thin stroke sits beside one line of text, and the 8.dp spacer
            // keeps the two apart.
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text("正在确认支付结果，请稍候…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }

    /**
     * Passed as AnimatedVisibility content, this notice and its spacers animate together, so the
     * 10.dp and 16.dp gaps disappear when it is hidden.
     */
    internal val PaymentCheckingNotice: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Spacer(modifier = Modifier.height(10.dp))
            // A white card inset 24.dp on each side with 8.dp corners reuses
            // PaymentCheckingMessage as its body.
            Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), shape = RoundedCornerShape(8.dp), color = Color.White, content = PaymentCheckingMessage)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    internal val UpgradeNowLabel: @Composable RowScope.() -> Unit = {
        Text("立即升级", style = MaterialTheme.typography.bodyLarge)
    }

    internal val PaySuccessTitle: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon's contentDescription is null because the title below carries the meaning,
            // and its tint follows the theme's primary color.
            Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(8.dp))
            Text("开通成功", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }

    /**
     * Filling the width and centering the text keeps the label centered across the whole button
     * row.
     */
    internal val DoneLabel: @Composable RowScope.() -> Unit = {
        Text("完成", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
    }
}
