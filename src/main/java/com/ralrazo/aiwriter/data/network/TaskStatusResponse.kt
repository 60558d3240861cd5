/*
 * Gson model of a task status reply, with an integer done field and an op_type that is null when
 * omitted.
 */
package com.ralrazo.aiwriter.data.network

import com.google.gson.annotations.SerializedName

data class TaskStatusResponse(
    val done: Int,
    @SerializedName("op_type")
    val opType: Int? = null
)
