/*
 * Holds a style profile as decoded from JSON, with snake_case keys mapped by SerializedName, and
 * converts it into the StyleProfile domain model. userId is read but not passed on to the model.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class StyleProfileResponse(
    val id: Int? = null,
    @SerializedName("user_id")
    val userId: Int = 0,
    val name: String = "",
    val description: String = "",
    val ctime: String = "",
    val mtime: String = "",
    @SerializedName("article_count")
    val articleCount: Int = 0,
    @SerializedName("is_sample")
    val isSample: Int = 0,
    val color: String = ""
) {
    /**
     * A missing id becomes a new random UUID, so repeated calls give different ids. Both
     * timestamps pass through parseIsoTimeToMillis.
     */
    fun toDomain(): StyleProfile {
        return StyleProfile(
            id = id?.toString() ?: UUID.randomUUID().toString(),
            name = name,
            description = description,
            articleCount = articleCount,
            isSample = isSample,
            color = color,
            createdAt = parseIsoTimeToMillis(ctime),
            mtime = parseIsoTimeToMillis(mtime)
        )
    }
}
