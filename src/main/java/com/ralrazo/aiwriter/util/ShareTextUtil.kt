/*
 * Builds share text, putting the title and a blank line first only when the setting and both parts
 * allow it.
 */
package com.ralrazo.aiwriter.util

/**
 * 根据设置构建分享文本。
 * 当标题优先设置为 1 且标题与正文均不为空时，标题放在第一行。
 */
fun buildShareText(title: String, content: String): String {
    if (SettingsManager.shareTitleFirst != 1) return content
    return if (title.isNotBlank() && content.isNotBlank()) "$title\n\n$content" else content
}
