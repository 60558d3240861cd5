/*
 * Supplies the article detail screen's actions as ready-made composable lambdas, each a text label
 * paired with a matching 18 dp icon, plus a preview that builds the whole screen. Callers pass
 * these values into slot parameters instead of writing the UI inline. Because they are properties
 * of an object, each lambda is created once, when the object is first accessed, and the same
 * instance is reused on every read. The icons all pass a null content description, so
 * accessibility services treat them as decorative.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.R

/**
 * Holds no state of its own. Every member is a read-only lambda, so it can be read from any
 * composition without setup or ordering concerns.
 */
internal object ArticleDetailSlots {
    /**
     * Label lambdas emit a single Text with a fixed string literal and inherit style and colour
     * from wherever the slot is placed.
     */
    val RegenerateParagraphLabel: (@Composable () -> Unit) = @Composable {
        Text("重新生成段落")
    }
    /**
     * Icon lambdas fix the size at 18 dp so that every action's icon lines up at the same size.
     * Apart from the delete entry, none sets a tint, so Icon falls back to its default colour.
     */
    val RegenerateParagraphIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val InsertParagraphLabel: (@Composable () -> Unit) = @Composable {
        Text("插入新段落")
    }
    val InsertParagraphIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.AddCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val CopyParagraphLabel: (@Composable () -> Unit) = @Composable {
        Text("复制段落")
    }
    val CopyParagraphIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val HistoryVersionsLabel: (@Composable () -> Unit) = @Composable {
        Text("历史版本")
    }
    val HistoryVersionsIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Timeline,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val ImportToLibraryLabel: (@Composable () -> Unit) = @Composable {
        Text("导入范文库")
    }
    val ImportToLibraryIcon: (@Composable () -> Unit) = @Composable {
        // This is the only icon loaded from an app drawable resource rather than a Material
        // vector. painterResource has to resolve it inside a composition, which is possible here
        // because the lambda is composable.
        Icon(
            painter = painterResource(R.drawable.ic_library_outline),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val ImportToFolderLabel: (@Composable () -> Unit) = @Composable {
        Text("导入资料夹")
    }
    val ImportToFolderIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val ExtractKeyPointsLabel: (@Composable () -> Unit) = @Composable {
        Text("提取要点")
    }
    val ExtractKeyPointsIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.FormatListBulleted,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val DownloadArticleLabel: (@Composable () -> Unit) = @Composable {
        Text("下载文章")
    }
    val DownloadArticleIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val CopyFullTextLabel: (@Composable () -> Unit) = @Composable {
        Text("复制全文")
    }
    /**
     * Same icon as CopyParagraphIcon, kept as a separate instance for the full-text copy entry.
     */
    val CopyFullTextIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    val FindFullTextLabel: (@Composable () -> Unit) = @Composable {
        Text("查找全文")
    }
    val FindFullTextIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    /**
     * This is the only label that sets a colour. It takes the theme's error colour, which marks
     * the action as destructive and follows light and dark schemes.
     */
    val DeleteLabel: (@Composable () -> Unit) = @Composable {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error
        )
    }
    /**
     * The tint uses the same error colour as DeleteLabel, so the icon and the text match.
     */
    val DeleteIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * Builds a full screen with a real view model, for previewing the layout outside normal
     * navigation.
     */
    val ScreenPreview: (@Composable () -> Unit) = @Composable {
        // remember keeps one view model across recompositions. Without it, each recomposition
        // would create a fresh, uninitialised instance.
        val vm = remember { ArticleDetailViewModel() }
        // The Unit key makes init run only once, when this enters composition. The first frame is
        // therefore drawn before init has run.
        LaunchedEffect(Unit) { vm.init("preview-id") }
        // The final bare lambda follows named arguments that sit in their declared positions, so
        // it binds by position to the screen's fifth parameter.
        com.ralrazo.aiwriter.ui.screens.articledetail.ArticleDetailScreen(
            articleId = "preview-id",
            vm = vm,
            onBack = {},
            onNavigateToSettings = {},
            {}
        )
    }
}
