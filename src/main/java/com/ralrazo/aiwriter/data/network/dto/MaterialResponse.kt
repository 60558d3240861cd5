package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.Material
import com.google.gson.annotations.SerializedName
import java.util.UUID

/** 素材响应 */
data class MaterialResponse( val id: Int? = null, @SerializedName("profile_id") val profileId: Int = 0, val title: String = "", val content: String = "", val ctime: String = "", val mtime: String = "", ) { fun toDomain(): Material = Material( id = id?.toString() ?: UUID.randomUUID().toString(), profileId = profileId.toString(), title = title, content = content, createdAt = parseIsoTimeToMillis(ctime), mtime = parseIsoTimeToMillis(mtime), ) }
