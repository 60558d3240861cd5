package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slot lambdas of the style profile menu (StyleProfileMenuContent), created once.
 */
internal object StyleProfileListScreenSingletons {
    val viewArticlesTextLambda = @Composable {
        Text("查看生成文章")
    }

    val viewArticlesIconLambda = @Composable {
        Icon(Icons.AutoMirrored.Outlined.Article, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val colorTextLambda = @Composable {
        Text("修改颜色")
    }

    val colorIconLambda = @Composable {
        Icon(Icons.Outlined.Palette, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val deleteTextLambda = @Composable {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val deleteIconLambda = @Composable {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    val editTextLambda = @Composable {
        Text("编辑")
    }

    val editIconLambda = @Composable {
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
