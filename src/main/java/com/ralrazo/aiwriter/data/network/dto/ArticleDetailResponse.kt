/*
 * Holds the article detail payload from the network API and turns it into the app's
 * GeneratedArticle model. JSON keys in snake_case are bound to the Kotlin fields through Gson's
 * SerializedName annotations. Callers then invoke toArticleDomain to get a model with string ids
 * and no nullable text or lists.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.google.gson.annotations.SerializedName

/**
 * Flag-like values such as done, isFree and isImported stay as Int here and are passed through
 * unchanged. The nested versions, paragraph and materials lists are nullable, so a response may
 * omit them.
 */
data class ArticleDetailResponse(
    val id: Int,
    @SerializedName("profile_id") val profileId: Int,
    @SerializedName("generate_article_style_id") val generateArticleStyleId: Int = 0,
    @SerializedName("custom_cot_id") val customCotId: Int = 0,
    val done: Int = 0,
    @SerializedName("draft_title") val draftTitle: String = "",
    val title: String = "",
    @SerializedName("draft_content") val draftContent: String? = null,
    val content: String? = null,
    @SerializedName("extra_rule") val extraRule: String? = null,
    @SerializedName("style_tendency") val styleTendency: Int? = null,
    @SerializedName("generate_content_scope") val generateContentScope: Int? = null,
    @SerializedName("article_ids_str") val articleIdsStr: String? = null,
    @SerializedName("is_latest") val isLatest: Int = 0,
    @SerializedName("version_no") val versionNo: Int = 0,
    @SerializedName("is_free") val isFree: Int = 0,
    @SerializedName("is_imported") val isImported: Int = 0,
    @SerializedName("material_usage_mode") val materialUsageMode: Int? = null,
    val model: String? = null,
    val ctime: String = "",
    val mtime: String = "",
    @SerializedName("reference_titles") val referenceTitles: List<String>? = null,
    @SerializedName("reference_article_ids") val referenceArticleIds: List<Int>? = null,
    val versions: List<ArticleVersionResponse>? = null,
    val paragraph: ParagraphPendingResponse? = null,
    val materials: List<MaterialResponse>? = null,
) {
    /**
     * Numeric ids become strings, so id 42 maps to "42" and referenceArticleIds [12, 7] to ["12",
     * "7"]. Null text fields become "", and null lists become empty. A null styleTendency or
     * generateContentScope falls back to 1, and a null materialUsageMode to 0. Both timestamps go
     * through parseIsoTimeToMillis, with ctime becoming createdAt.
     */
    fun toArticleDomain(): GeneratedArticle {
        // versions, paragraph, materials, customCotId, articleIdsStr and isLatest are not carried
        // over.
        return GeneratedArticle(
            id = id.toString(),
            profileId = profileId.toString(),
            generateArticleStyleId = generateArticleStyleId,
            done = done,
            draftTitle = draftTitle,
            title = title,
            draftContent = draftContent ?: "",
            content = content ?: "",
            referenceTitles = referenceTitles ?: emptyList(),
            referenceArticleIds = referenceArticleIds?.map { it.toString() } ?: emptyList(),
            extraRule = extraRule ?: "",
            styleTendency = styleTendency ?: 1,
            generateContentScope = generateContentScope ?: 1,
            createdAt = parseIsoTimeToMillis(ctime),
            mtime = parseIsoTimeToMillis(mtime),
            versionNo = versionNo,
            isFree = isFree,
            isImported = isImported,
            materialUsageMode = materialUsageMode ?: 0,
            model = model ?: "",
        )
    }
}
