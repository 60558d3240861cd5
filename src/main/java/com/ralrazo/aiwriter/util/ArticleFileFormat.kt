/*
 * Lists the export formats for articles. Each one carries its lookup key, file extension, MIME
 * type and the text shown to the user.
 */
package com.ralrazo.aiwriter.util

/**
 * 文章文件导出格式。
 */
enum class ArticleFileFormat(
    val key: String,
    val extension: String,
    val mimeType: String,
    val label: String,
    val description: String
) {
    TXT(
        key = "txt",
        extension = "txt",
        mimeType = "text/plain",
        label = "纯文本 (.txt)",
        description = "通用格式，可粘贴到任意应用"
    ),
    DOCX(
        key = "docx",
        extension = "docx",
        mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        label = "Word 文档 (.docx)",
        description = "保留段落结构，可用 Office/WPS 编辑"
    );

    companion object {
        /**
         * A null or unknown key falls back to TXT, so fromKey("pdf") and fromKey(null) both give
         * plain text.
         */
        fun fromKey(key: String?): ArticleFileFormat =
            values().firstOrNull { it.key == key } ?: TXT
    }
}
