package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** 把文本放到系统剪贴板。 */
internal fun Context.copyTextToClipboard(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
}
