/*
 * Picks a parser for a content URI and returns only the text part of the parser's result.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import android.net.Uri

import com.ralrazo.aiwriter.util.DocxParser
import com.ralrazo.aiwriter.util.parseTxtFile
import com.ralrazo.aiwriter.util.PdfParser

/**
 * Read file content: .docx → DocxParser, .pdf → PdfParser, else → plain text.
 * Returns the extracted text content.
 */
internal suspend fun readFileContent(context: Context, uri: Uri, fileName: String?): String {
    // A null MIME type becomes empty, so the file name alone then decides the parser.
    val mimeType = context.contentResolver.getType(uri) ?: ""
    // Branches are tried in order, and a MIME match or a case-insensitive extension match is
    // enough: a file named Report.PDF with an unknown type still goes to PdfParser.
    return when {
        mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                || fileName?.endsWith(".docx", ignoreCase = true) == true -> {
            // The first part of the parsed pair is discarded, as it is for every branch.
            val (_, content) = DocxParser.parse(context, uri)
            content
        }
        mimeType == "application/pdf"
                || fileName?.endsWith(".pdf", ignoreCase = true) == true -> {
            val (_, content) = PdfParser.parse(context, uri)
            content
        }
        else -> {
            val (_, content) = parseTxtFile(context, uri)
            content
        }
    }
}
