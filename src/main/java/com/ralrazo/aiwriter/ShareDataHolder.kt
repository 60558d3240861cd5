package com.ralrazo.aiwriter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 外部分享内容的暂存区：ShareReceiverActivity 写入，主界面导航读取后清空。
 *
 * Backed by Compose state, so the nav host sees a share that arrives while MainActivity is
 * already running (onNewIntent does not touch these fields).
 */
object ShareDataHolder {
    /** 分享的链接（分享文本以 URL 开头时） */
    var pendingUrl: String? by mutableStateOf(null)

    /** 导入工作台的标题、正文、来源（"text" / "local"）和正文中带的链接 */
    var pendingImportTitle: String? by mutableStateOf(null)
    var pendingImportContent: String? by mutableStateOf(null)
    var pendingImportSource: String? by mutableStateOf(null)
    var pendingImportEmbeddedUrl: String? by mutableStateOf(null)

    /** 文章详情「导入范文库」带入的标题和正文 */
    var pendingTitle: String? by mutableStateOf(null)
    var pendingContent: String? by mutableStateOf(null)
}
