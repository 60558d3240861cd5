package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.localAppColors

@Composable
private fun SampleEssayTopBar(onBack: () -> Unit, model: SampleEssayViewModel) {
    Surface(
        color = localAppColors.current.topBarBg
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp) // 保证可点击区域最小高度
                    .padding(start = 12.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button is narrowed to 32dp but kept 48dp tall, matching the row's
                // minimum height so its touch area covers the full row height.
                IconButton(
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    },
                    onClick = onBack,
                    modifier = Modifier.size(32.dp, 48.dp)
                )
                // weight(1f) gives this column all the width left after the two buttons, so the
                // add button always stays at the end edge and long text sits between them.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "范文列表",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The profile name is read from the model each time this composes.
                    Text(
                        text = model.getProfileName(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // alpha applies to the whole button layer, so the icon and its press ripple are
                // both drawn at 80% opacity.
                IconButton(
                    content = {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    },
                    onClick = {
                        model.showAddEssayDialog()
                    },
                    modifier = Modifier.alpha(0.8f)
                )
            }
            // The divider sits inside the Surface, below the row.
            HorizontalDivider(thickness = 1.dp, color = localAppColors.current.topBarDivider)
        }
    }
}
