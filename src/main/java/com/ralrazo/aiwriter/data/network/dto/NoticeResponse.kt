package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.Notice
import com.google.gson.annotations.SerializedName

data class NoticeResponse(
    val id: Int,
    val title: String = "",
    val content: String = "",
    @SerializedName("publsh_time") val publishTime: String = "",
    @SerializedName("expire_time") val expireTime: String = ""
) {
    /**
     * Passes the fields in order, turning both time strings into milliseconds through
     * parseIsoTimeToMillis.
     */
    fun toDomain(): Notice = Notice(
        id,
        title,
        content,
        parseIsoTimeToMillis(publishTime),
        parseIsoTimeToMillis(expireTime)
    )
}
