package com.ralrazo.aiwriter.util

import android.content.Context
import android.net.Uri
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import kotlin.io.readText
import java.io.BufferedReader

/**
 * .docx 解析器（轻量：解压后抽取 word/document.xml 的 <w:t> 文本，不做版式）。
 */
object DocxParser {

    fun parse(context: Context, uri: Uri, maxContentLength: Int = 5000): Pair<String, String> {
        val parasOut = mutableListOf<String>()
        context.contentResolver.openInputStream(uri)?.use { input ->
            ZipInputStream(input).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == "word/document.xml") {
                        // Reads only the current entry; the break skips other parts such as
                        // headers and footnotes.
                        val xml = InputStreamReader(zis, Charsets.UTF_8).buffered().readText()
                        extractParagraphs(xml).forEach { parasOut.add(it) }
                        break
                    }
                    entry = zis.nextEntry
                }
            }
        }
        val text = parasOut.joinToString("\n\n") { it.trim() }.trim()
        // Title is the first non-blank paragraph, capped at 200 chars. It is "" when the stream is
        // null or has no text.
        val title = parasOut.firstOrNull()?.trim()?.take(200) ?: ""
        return Pair(title, text.take(maxContentLength))
    }

    /** 按 <w:p> 切段，内部收集所有 <w:t> 文本 */
    private fun extractParagraphs(xml: String): List<String> {
        val out = mutableListOf<String>()
        // The [\s>] suffix keeps <w:pPr> and <w:proofErr> from being treated as paragraph starts.
        val pRegex = Regex("<w:p[\\s>]")
        val tRegex = Regex("<w:t[^>]*>([^<]*)</w:t>")
        val parts = xml.split(pRegex)
        // 首段是第一个 <w:p> 之前的内容，丢弃
        for (i in 1 until parts.size) {
            var body = parts[i]
            val endIdx = body.indexOf("</w:p>")
            if (endIdx >= 0) body = body.substring(0, endIdx)
            // A paragraph's text may be split over several runs, so the pieces are joined with no
            // separator.
            val txt = tRegex.findAll(body).map { decodeXml(it.groupValues[1]) }.joinToString("")
            if (txt.isNotBlank()) out.add(txt)
        }
        return out
    }

    private val entityRegex = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);")

    /** 将 XML 实体还原为字符 */
    private fun decodeXml(s: String): String = entityRegex.replace(s) { m ->
        val k = m.groupValues[1]
        when (k) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            else -> {
                val cp = if (k.startsWith("#x")) k.substring(2).toIntOrNull(16) else k.substring(1).toIntOrNull()
                if (cp != null && Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value
            }
        }
    }
}

/*
 * Reads a text document from a content URI as UTF-8 lines and splits it into a short title and a
 * length-capped body.
 */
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
