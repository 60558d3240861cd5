package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.ChevronBackIcon
import com.ralrazo.aiwriter.util.AgreementLinks

/**
 * 关于：版本号与各协议链接。
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    }
    val links = listOf(
        "用户协议" to AgreementLinks.USER_AGREEMENT,
        "隐私政策" to AgreementLinks.PRIVACY_POLICY,
        "付费服务协议" to AgreementLinks.PAY_SERVICE_AGREEMENT,
        "开源许可" to AgreementLinks.OPEN_SOURCE_LICENSE
    )

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp, 40.dp)) { ChevronBackIcon() }
            Text("关于", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 14.dp))
        }
        HorizontalDivider()
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            Text("版本 $version", style = MaterialTheme.typography.bodyLarge)
            links.forEach { (label, url) ->
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { AgreementLinks.open(context, url) }
                        .padding(vertical = 14.dp)
                )
            }
        }
    }
}
