package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slot lambdas of the essay long-press menu (SampleEssayDropdownMenuContent), created once.
 */
internal object SampleEssayListScreenSingletons {
    val mimicTextLambda = @Composable { Text("仿写") }

    val mimicIconLambda = @Composable {
        Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val viewContentTextLambda = @Composable { Text("查看范文") }

    val viewContentIconLambda = @Composable {
        Icon(Icons.Filled.Description, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val viewStyleTextLambda = @Composable { Text("查看文风") }

    val viewStyleIconLambda = @Composable {
        Icon(Icons.Filled.Palette, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val viewArticlesTextLambda = @Composable { Text("生成记录") }

    val viewArticlesIconLambda = @Composable {
        Icon(Icons.AutoMirrored.Filled.Article, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val reExtractTextLambda = @Composable { Text("重新提取") }

    val deleteTextLambda = @Composable { Text("删除", color = MaterialTheme.colorScheme.error) }

    val deleteIconLambda = @Composable {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /** The menu's divider; Java cannot call HorizontalDivider's mangled JVM name. */
    val dividerLambda = @Composable { HorizontalDivider() }
}
