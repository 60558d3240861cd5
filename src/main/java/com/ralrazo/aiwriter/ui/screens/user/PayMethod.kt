package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.ui.graphics.Color

/**
 * Only iconChar may be omitted. Label, channel and iconColor are always required.
 */
private data class PayMethod(
    val label: String,
    val channel: Int,
    val iconChar: String = "",
    val iconColor: Color,
)
