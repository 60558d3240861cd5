package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class SampleEssayResponse(
    val id: Int? = null,
    @SerializedName("profile_id")
    val profileId: Int = 0,
    @SerializedName("article_style_id")
    val articleStyleId: Int = 0,
    val title: String = "",
    val content: String = "",
    @SerializedName("short_content")
    val shortContent: String = "",
    val done: Int? = null,
    @SerializedName("is_save")
    val isSave: Int = 0,
    val ctime: String = "",
    val mtime: String = ""
) {
    fun toDomain(): SampleEssay {
        // A missing id becomes a new random UUID, so each call on an id-less response yields a
        // different id. A null done becomes 1.
        return SampleEssay(
            id = id?.toString() ?: UUID.randomUUID().toString(),
            profileId = profileId.toString(),
            title = title,
            content = content,
            shortContent = shortContent,
            done = done ?: 1,
            isSave = isSave,
            createdAt = parseIsoTimeToMillis(ctime),
            mtime = parseIsoTimeToMillis(mtime)
        )
    }

    fun mergeToDomain(existing: SampleEssay?): SampleEssay {
        if (existing == null) return toDomain()

        // A parsed time of 0L counts as absent, so the existing timestamp is kept.
        val createdAt = parseIsoTimeToMillis(ctime).takeIf { it != 0L } ?: existing.createdAt
        val updatedAt = parseIsoTimeToMillis(mtime).takeIf { it != 0L } ?: existing.mtime
        val resposneContent = if (content.isBlank()) existing.content else content
        val resposneTitle = if (title.isBlank()) existing.title else title
        val resposneShortContent = if (shortContent.isBlank()) existing.shortContent else shortContent

        return SampleEssay(
            id = id?.toString() ?: existing.id,
            profileId = if (profileId != 0) profileId.toString() else existing.profileId,
            title = resposneTitle,
            content = resposneContent,
            shortContent = resposneShortContent,
            done = done ?: existing.done,
            isSave = if (isSave != 0) isSave else existing.isSave,
            createdAt = createdAt,
            mtime = updatedAt
        )
    }
}
