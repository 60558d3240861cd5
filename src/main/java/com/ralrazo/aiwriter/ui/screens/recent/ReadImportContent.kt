/*
 * Reads an imported file's text as a string, choosing DOCX, PDF or plain-text parsing by MIME type
 * or file-name extension; each parser gets the view model's importContentMaxLength, and only the
 * second element of its result pair is returned.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.content.Context
import android.net.Uri

import com.ralrazo.aiwriter.util.DocxParser
import com.ralrazo.aiwriter.util.parseTxtFile
import com.ralrazo.aiwriter.util.PdfParser

/**
 * 从 Uri 读取导入文件的文本内容（TXT / DOCX / PDF）
 */
fun RecentGeneratedViewModel.readImportContent(context: Context, uri: Uri, fileName: String?): String {
    // A missing type becomes an empty string, so the match falls back to the name: "a.PDF" still
    // goes to PdfParser.
    val mimeType = context.contentResolver.getType(uri) ?: ""
    return when {
        mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" || fileName?.endsWith(".docx", ignoreCase = true) == true -> {
            val result = DocxParser.parse(context, uri, importContentMaxLength)
            result.second
        }
        mimeType == "application/pdf" || fileName?.endsWith(".pdf", ignoreCase = true) == true -> {
            val result = PdfParser.parse(context, uri, importContentMaxLength)
            result.second
        }
        else -> {
            val result = parseTxtFile(context, uri, importContentMaxLength)
            result.second
        }
    }
}
