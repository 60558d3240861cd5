package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

// Bottom bar of the sample essay list, with its generate button and the secondary button below it.
@Composable
private fun BatchGenerateOrHistoryButtons(model: SampleEssayViewModel, onAction: () -> Unit) {
    // With no essays the whole bar is left out, divider included.
    if (model.essays.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalAppColors.current.bottomBarBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
        // Navigation bar padding sits on the inner column, so the outer background still reaches
        // under the system bar while the buttons stay above it.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The generate button stays disabled until at least one essay is selected, so the
            // prompt label below only ever shows on a disabled button.
            val enabled = model.selectedIds.isNotEmpty()
            OutlinedButton(
                onClick = { model.openGenerateDialog() },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label counts the selection, e.g. two selected essays give "生成文章（参照2篇）". The
                // limit of 3 is only stated here, not enforced.
                Text(
                    text = if (model.selectedIds.isEmpty()) "选择参照范文（最多3篇）" else "生成文章（参照${model.selectedIds.size}篇）"
                )
            }
            Spacer(modifier = Modifier.height(5.dp))
            // Unlike the generate button, this one is always enabled.
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                GenerationHistoryButtonContent()
            }
        }
    }
}
