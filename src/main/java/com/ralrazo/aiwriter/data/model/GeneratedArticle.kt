/*
 * Holds one generated article record: draft and final title and content, reference lists, style
 * settings, version counters and optional paragraph-task fields. Defaults give each new instance a
 * random UUID id and current-time timestamps. The title helpers prefer the final title over the
 * draft.
 */
package com.ralrazo.aiwriter.data.model

import java.util.UUID

data class GeneratedArticle(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val generateArticleStyleId: Int = 0,
    val done: Int = 0,
    val draftTitle: String = "",
    val title: String,
    val draftContent: String = "",
    val content: String = "",
    val referenceTitles: List<String> = emptyList(),
    val referenceArticleIds: List<String> = emptyList(),
    val extraRule: String = "",
    val styleTendency: Int = 1,
    val generateContentScope: Int = 1,
    val profileName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val mtime: Long = System.currentTimeMillis(),
    val versionCount: Int = 0,
    val versionNo: Int = 0,
    val lastKeepVersion: Int = -1,
    val paragraphId: String? = null,
    val paragraphDone: Int? = null,
    val paragraphOp: Int? = null,
    val titleDone: Int? = null,
    val isFree: Int = 0,
    val isImported: Int = 0,
    val materialUsageMode: Int = 0,
    val model: String = ""
) {
    // Falls back to the draft title, then to a placeholder when both are blank
    fun displayTitle(): String {
        val t = title.ifBlank { draftTitle }
        return if (t.isBlank()) "未命名" else t
    }

    /**
     * Returns true exactly when displayTitle would return the placeholder, because both check the
     * same two fields for blankness.
     */
    fun isUntitled(): Boolean = title.isBlank() && draftTitle.isBlank()

    /**
     * A null paragraphOp equals neither value, so records without a paragraph task yield false.
     */
    val isTextParagraphTask: Boolean
        get() = paragraphOp == 3 || paragraphOp == 4
}
