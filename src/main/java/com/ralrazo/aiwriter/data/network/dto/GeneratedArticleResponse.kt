package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.google.gson.annotations.SerializedName

// ========== Article ==========

data class GeneratedArticleResponse(
    val id: Int,
    @SerializedName("profile_id") val profileId: Int,
    @SerializedName("generate_article_style_id") val generateArticleStyleId: Int = 0,
    @SerializedName("custom_cot_id") val customCotId: Int = 0,
    val done: Int = 0,
    @SerializedName("draft_title") val draftTitle: String = "",
    val title: String = "",
    @SerializedName("draft_content") val draftContent: String? = null,
    val content: String? = null,
    @SerializedName("reference_titles") val referenceTitles: List<String>? = null,
    @SerializedName("reference_article_ids") val referenceArticleIds: List<String>? = null,
    @SerializedName("extra_rule") val extraRule: String? = null,
    @SerializedName("style_tendency") val styleTendency: Int? = null,
    @SerializedName("generate_content_scope") val generateContentScope: Int? = null,
    @SerializedName("profile_name") val profileName: String? = null,
    val ctime: String = "",
    val mtime: String = "",
    @SerializedName("version_count") val versionCount: Int = 0,
    @SerializedName("version_no") val versionNo: Int = 0,
    @SerializedName("paragraph_id") val paragraphId: Int? = null,
    @SerializedName("paragraph_done") val paragraphDone: Int? = null,
    @SerializedName("title_done") val titleDone: Int? = null,
    @SerializedName("is_free") val isFree: Int = 0,
    @SerializedName("is_imported") val isImported: Int? = null,
    @SerializedName("material_usage_mode") val materialUsageMode: Int? = null
) {
    // Builds a standalone domain article: null strings become "", null lists become empty,
    // styleTendency and generateContentScope fall back to 1, and isImported and materialUsageMode
    // fall back to 0. A null paragraphId stays null, and any other value becomes its decimal
    // string, so 42 becomes "42".
    fun toDomain() = GeneratedArticle(
        id = id.toString(),
        profileId = profileId.toString(),
        generateArticleStyleId = generateArticleStyleId,
        done = done,
        draftTitle = draftTitle,
        title = title,
        draftContent = draftContent ?: "",
        content = content ?: "",
        referenceTitles = referenceTitles ?: emptyList(),
        referenceArticleIds = referenceArticleIds ?: emptyList(),
        extraRule = extraRule ?: "",
        styleTendency = styleTendency ?: 1,
        generateContentScope = generateContentScope ?: 1,
        profileName = profileName ?: "",
        createdAt = parseIsoTimeToMillis(ctime),
        mtime = parseIsoTimeToMillis(mtime),
        versionCount = versionCount,
        versionNo = versionNo,
        paragraphId = paragraphId?.toString(),
        paragraphDone = paragraphDone,
        titleDone = titleDone,
        isFree = isFree,
        isImported = isImported ?: 0,
        materialUsageMode = materialUsageMode ?: 0
    )

    // Overlays the response on existing field by field. Most optional fields keep the existing
    // value when the response has null. profileName also keeps it when blank, times when parsing
    // gives 0L, and versionNo when not positive; for example, versionNo 0 over an existing 3 keeps
    // 3. Title, draftTitle, done, versionCount, isFree and titleDone are always taken from the
    // response, so a null titleDone replaces an existing one.
    fun mergeToDomain(existing: GeneratedArticle?): GeneratedArticle {
        // With no earlier article there is nothing to keep, so the result is the same as a plain
        // conversion with its defaults.
        if (existing == null) return toDomain()
        // merge 语义:server 返回 null 表示"未变",保留 existing;blank/0 也视为未变
        return GeneratedArticle(
            id = id.toString(),
            profileId = profileId.toString(),
            generateArticleStyleId = generateArticleStyleId,
            done = done,
            draftTitle = draftTitle,
            title = title,
            draftContent = draftContent ?: existing.draftContent,
            content = content ?: existing.content,
            referenceTitles = referenceTitles ?: existing.referenceTitles,
            referenceArticleIds = referenceArticleIds ?: existing.referenceArticleIds,
            extraRule = extraRule ?: existing.extraRule,
            styleTendency = styleTendency ?: existing.styleTendency,
            generateContentScope = generateContentScope ?: existing.generateContentScope,
            profileName = profileName?.takeIf { it.isNotBlank() } ?: existing.profileName,
            createdAt = parseIsoTimeToMillis(ctime).takeIf { it != 0L } ?: existing.createdAt,
            mtime = parseIsoTimeToMillis(mtime).takeIf { it != 0L } ?: existing.mtime,
            versionCount = versionCount,
            versionNo = versionNo.takeIf { it > 0 } ?: existing.versionNo,
            lastKeepVersion = existing.lastKeepVersion,   // 响应不携带,保留 existing
            paragraphId = paragraphId?.toString() ?: existing.paragraphId,
            paragraphDone = paragraphDone ?: existing.paragraphDone,
            paragraphOp = existing.paragraphOp,           // 响应不携带,保留 existing(与 lastKeepVersion 对称)
            titleDone = titleDone,
            isFree = isFree,
            // 返回 null 时保留 existing
            isImported = isImported ?: existing.isImported,
            materialUsageMode = materialUsageMode ?: existing.materialUsageMode
        )
    }
}
