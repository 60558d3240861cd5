/*
 * Receives an ACTION_SEND share, stores it in ShareDataHolder's pending fields, then starts
 * MainActivity and finishes. Text is handled before any file stream. Text that starts with a URL
 * becomes pendingUrl. Other text becomes a short title plus capped content. A file stream is
 * parsed on the IO dispatcher and its display name becomes the title. Each branch clears every
 * pending field first, so no values from an earlier share mix into the new one.
 */
package com.ralrazo.aiwriter

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.util.DocxParser
import com.ralrazo.aiwriter.util.PdfParser
import com.ralrazo.aiwriter.util.UrlExtractor
import com.ralrazo.aiwriter.util.parseTxtFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统分享入口：接收分享意图，将内容写入 ShareDataHolder 后跳转 MainActivity。
 */
class ShareReceiverActivity : ComponentActivity() {

    companion object {
        private const val TAG = "ShareReceiver"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other action, such as a normal launch, writes nothing to the holder and only opens
        // MainActivity.
        if (intent?.action == Intent.ACTION_SEND) {
            handleShareIntent(intent)
        } else {
            launchMainActivity()
            finish()
        }
    }

    private fun handleShareIntent(intent: Intent) {
        // HTML is used only when there is no plain EXTRA_TEXT. It is flattened to plain text, so
        // markup never reaches the holder.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_HTML_TEXT)?.let {
                HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
            }
        // On API 33 and up, the typed overload returns null for a non-Uri value. Older versions
        // use the deprecated untyped call.
        val fileUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

        when {
            // Because text is checked first, a share that carries both text and a stream imports
            // only the text.
            !text.isNullOrBlank() -> {
                val trimmed = text.trim()
                val sharedUrl = extractShareUrl(trimmed)
                if (sharedUrl != null) {
                    // 以 URL 开头 → 交给网页导入
                    clearPendingShare()
                    ShareDataHolder.pendingUrl = sharedUrl
                    Log.d(TAG, "收到网页链接分享: $sharedUrl")
                    launchMainActivity()
                    finish()
                } else {
                    // 普通文本 → 截取标题与内容
                    val title = extractFirstSentence(trimmed)
                    clearPendingShare()
                    ShareDataHolder.pendingImportTitle = title.take(45)
                    // The content cap is 10000 characters when TokenManager.userType is -1 and
                    // 5000 otherwise.
                    ShareDataHolder.pendingImportContent = trimmed.take(getShareContentMaxLength())
                    ShareDataHolder.pendingImportSource = "text"
                    ShareDataHolder.pendingImportEmbeddedUrl = UrlExtractor.extractDominantUrl(trimmed)
                    Log.d(TAG, "收到文本分享: title=${ShareDataHolder.pendingImportTitle?.take(50)}...")
                    launchMainActivity()
                    finish()
                }
            }
            fileUri != null -> {
                Log.d(TAG, "收到文件分享: uri=$fileUri")
                clearPendingShare()
                ShareDataHolder.pendingImportSource = "local"
                // Parsing suspends, so MainActivity starts only after the holder is filled. The
                // activity stays open until then, and lifecycleScope cancels the work if the
                // activity is destroyed first.
                lifecycleScope.launch {
                    parseSharedFile(fileUri)
                    launchMainActivity()
                    finish()
                }
            }
            else -> {
                clearPendingShare()
                Log.d(TAG, "分享内容为空，直接跳转主页")
                launchMainActivity()
                finish()
            }
        }
    }

    private fun clearPendingShare() {
        ShareDataHolder.pendingImportTitle = null
        ShareDataHolder.pendingImportContent = null
        ShareDataHolder.pendingImportEmbeddedUrl = null
        ShareDataHolder.pendingImportSource = null
        ShareDataHolder.pendingUrl = null
    }

    private fun extractShareUrl(text: String): String? =
        UrlExtractor.extractLeadingUrl(text)

    /**
     * Picks a parser from the MIME type or the file extension, with plain text as the fallback. A
     * blank result or a thrown exception still leaves a placeholder title and message rather than
     * null. The "local" source set by the caller is kept.
     */
    private suspend fun parseSharedFile(uri: Uri) {
        try {
            val fileName = getFileNameFromUri(uri) ?: "未命名文件"
            Log.d(TAG, "解析文件: $fileName")

            val (title, content) = withContext(Dispatchers.IO) {
                // A missing MIME type becomes an empty string, so only the extension can then
                // match.
                val mimeType = contentResolver.getType(uri) ?: ""
                when {
                    mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                    fileName.endsWith(".docx", ignoreCase = true) -> {
                        DocxParser.parse(this@ShareReceiverActivity, uri, getShareContentMaxLength())
                    }
                    mimeType == "application/pdf" ||
                    fileName.endsWith(".pdf", ignoreCase = true) -> {
                        PdfParser.parse(this@ShareReceiverActivity, uri, getShareContentMaxLength())
                    }
                    else -> {
                        parseTxtFile(this@ShareReceiverActivity, uri, getShareContentMaxLength())
                    }
                }
            }

            if (content.isBlank()) {
                ShareDataHolder.pendingImportTitle = "无法解析"
                ShareDataHolder.pendingImportContent = "该文件无可提取的文字内容"
                return
            }

            // Suffix removal is case-sensitive per listed form. For example, "Report.PDF" becomes
            // "Report", but "Notes.TXT" and "a.Docx" keep their extensions.
            ShareDataHolder.pendingImportTitle = fileName
                .removeSuffix(".txt")
                .removeSuffix(".docx").removeSuffix(".DOCX")
                .removeSuffix(".pdf").removeSuffix(".PDF")
                .take(200)
            ShareDataHolder.pendingImportContent = content.take(getShareContentMaxLength())
            Log.d(TAG, "文件解析完成: title=${ShareDataHolder.pendingImportTitle}, contentLen=${ShareDataHolder.pendingImportContent?.length}")
        } catch (e: Exception) {
            Log.e(TAG, "文件解析失败: ${e.message}", e)
            ShareDataHolder.pendingImportTitle = "文件解析失败"
            ShareDataHolder.pendingImportContent = "无法解析该文件: ${e.message}"
        }
    }

    /**
     * Falls back to the URI's last path segment when the query gives no cursor, no DISPLAY_NAME
     * column, no rows, or a null name.
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        return contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        } ?: uri.lastPathSegment
    }

    /** 跳过引号/括号等包裹标点，从正文第一段内容提取标题 */
    private fun extractFirstSentence(text: String): String {
        // Example: "「你好，世界」" skips '「' at index 0. The rest is "你好，世界」", the earliest delimiter
        // '，' is at index 2, and the title is "你好".
        val trimmed = text.trimStart()
        var start = 0
        while (start < trimmed.length && isLeadingPunctuation(trimmed[start])) start++
        if (start >= trimmed.length) return trimmed.take(45)
        val rest = trimmed.substring(start)
        // 标题分隔符：逗号、顿号与空白字符，取最先出现的一个
        val delimiters = charArrayOf(',', '，', '、', ' ', '\t', '\n', '\r')
        // Among all delimiters, the smallest index wins. With "a b,c", the space at 1 beats the
        // comma at 3.
        var firstIdx = -1
        for (d in delimiters) {
            val idx = rest.indexOf(d)
            if (idx >= 0 && (firstIdx < 0 || idx < firstIdx)) firstIdx = idx
        }
        // A delimiter at index 0 gives no usable title, so the whole rest is used instead. This
        // happens with "“ hello", where the space follows the skipped quote. It can also happen
        // with an ASCII ',', which is not treated as leading punctuation.
        return if (firstIdx > 0) rest.substring(0, firstIdx).trimEnd().take(45)
        else rest.take(45)
    }

    /**
     * Covers CJK and ASCII quotes, brackets, sentence marks, dashes, ellipsis, tilde, slashes,
     * pipe and the ideographic space. Only these are skipped before a title starts.
     */
    private fun isLeadingPunctuation(c: Char): Boolean =
        c in "\u201c\u201d\u2018\u2019\u300c\u300d\u300e\u300f\u300a\u300b\uff08\uff09\u3010\u3011\u3001\uff0c\u3002\uff0e\u2014\u2015\u2026\u3000" ||
        c == '"' || c == '\'' || c == '\u300a' || c == '\u300b' || c == '\uff08' || c == '\uff09' ||
        c == '\u3010' || c == '\u3011' || c == '\u300c' || c == '\u300d' || c == '\u300e' || c == '\u300f' ||
        c == '(' || c == ')' || c == '[' || c == ']' || c == '{' || c == '}' ||
        c == ':' || c == '\uff1a' || c == ';' || c == '\uff1b' || c == '\u3002' ||
        c == '\uff01' || c == '\uff1f' || c == '.' || c == '!' || c == '?' ||
        c == '\u2026' || c == '\u2014' || c == '\uff5e' || c == '~' ||
        c == '|' || c == '/' || c == '\\'

    /** 根据用户类型返回分享内容最大字符数 */
    private fun getShareContentMaxLength(): Int =
        if (TokenManager.userType == -1) 10000 else 5000

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward and
     * gets the intent through onNewIntent. Any activities above it are cleared, and no second copy
     * is created.
     */
    private fun launchMainActivity() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
    }
}
