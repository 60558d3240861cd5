/*
 * Holds a titled text material tied to a profile, with a random id and construction-time
 * timestamps by default.
 */
package com.ralrazo.aiwriter.data.model

import java.util.UUID

data class Material(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val title: String,
    val content: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val mtime: Long = System.currentTimeMillis()
)
