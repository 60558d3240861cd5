/*
 * Writes article text to a content URI in the chosen format and reports the outcome as a Boolean.
 * DOCX output goes through DocxWriter, and TXT is written as UTF-8 bytes.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import android.net.Uri
import com.ralrazo.aiwriter.util.ArticleFileFormat
import com.ralrazo.aiwriter.util.DocxWriter

internal suspend fun writeArticleToFile(
    context: Context,
    uri: Uri,
    format: ArticleFileFormat,
    fileContent: String
) = try {
    // If openOutputStream returns null, nothing is written and the function still returns true;
    // use closes the stream afterwards.
    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
        when (format) {
            ArticleFileFormat.DOCX -> DocxWriter.write(outputStream, fileContent)
            ArticleFileFormat.TXT -> outputStream.write(fileContent.toByteArray(Charsets.UTF_8))
        }
    }
    true
} catch (e: Exception) {
    false
}
