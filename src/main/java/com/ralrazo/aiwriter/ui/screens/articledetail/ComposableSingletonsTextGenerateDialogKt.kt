package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$TextGenerateDialogKt` {

    /**
     * Same text as the regenerate dialog's RowScope lambdas, but a separate instance.
     */
    internal val `lambda$910795290`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
