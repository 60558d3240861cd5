/*
 * Supplies fixed composable content for the generated-article list screen. This covers a back
 * chevron, edit-title and delete labels with their icons, a cancel label and a confirm-delete
 * label. Holding the lambdas in an object gives every caller the same instances.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.ui.components.ChevronBackIcon

/**
 * Slot lambdas used by GeneratedArticleListScreen, created once.
 */
internal object GeneratedArticleListScreenSingletons {
    val chevronBackIconLambda = @Composable {
        ChevronBackIcon()
    }

    val editTitleTextLambda = @Composable {
        Text("修改标题")
    }

    val editIconLambda = @Composable {
        // A null contentDescription marks the icon as decorative for accessibility. At 18dp it
        // stays small beside its text.
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val deleteTextLambda = @Composable {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The delete icon and the delete text both take the theme's error color, so they look the
     * same.
     */
    val deleteIconLambda = @Composable {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * This lambda is typed with a RowScope receiver, unlike the others. That lets it be passed
     * directly to slots expecting row content, such as a Material3 button's content parameter.
     */
    val cancelTextLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val confirmDeleteTextLambda = @Composable {
        // titleMedium typography gives the confirm label more weight than the cancel label, which
        // uses default text.
        Text("确认删除", style = MaterialTheme.typography.titleMedium)
    }
}
