package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.compositionLocalOf

/** 详情正文的 ScrollState，供正文内的编辑器跟随滚动。 */
val LocalDetailContentScrollState = compositionLocalOf<ScrollState?> { null }
