/*
 * Reads a text document from a content URI as UTF-8 lines and splits it into a short title and a
 * length-capped body.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 解析 txt 文件内容
 * @return Pair<title, content>
 */
fun parseTxtFile(context: Context, uri: Uri, maxContentLength: Int = 5000): Pair<String, String> {
    val lines = mutableListOf<String>()

    // If the resolver returns null, nothing is read and both title and content come back empty.
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            reader.forEachLine { line ->
                lines.add(line)
            }
        }
    }

    // 第一行作为标题（限制 200 字符），全部内容作为正文
    val title = lines.firstOrNull()?.trim()?.take(200) ?: ""
    val content = lines.joinToString("\n").trim().take(maxContentLength)

    return Pair(title, content)
}
