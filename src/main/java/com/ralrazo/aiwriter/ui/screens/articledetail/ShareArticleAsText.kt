package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.core.content.FileProvider
import com.ralrazo.aiwriter.util.ArticleFileFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.shareArticleAsText(
    viewModel: ArticleDetailViewModel
) {
    val sharedDir = File(cacheDir, "shared")
    sharedDir.mkdirs()
    // The download name: the title with characters a file name can't hold (such as '/') made spaces,
    // capped at 50 characters; articles with the same name overwrite each other's export file.
    val file = File(sharedDir, viewModel.downloadFileName(ArticleFileFormat.TXT))
    file.writeText(viewModel.buildFileExportContent(), Charsets.UTF_8)

    // The authority must match a FileProvider declared for this package, and that provider must
    // cover cacheDir/shared.
    val uri = FileProvider.getUriForFile(
        this,
        "$packageName.fileprovider",
        file
    )

    // Only launching the chooser switches to Main; the file write above runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        startShareIntent(uri)
    }
}
