/*
 * Converts feedback messages between FeedbackMessage and the FeedbackEntity row in both
 * directions, copying all seven fields by name.
 */
package com.ralrazo.aiwriter.data.local.entity

import com.ralrazo.aiwriter.data.model.FeedbackMessage

fun FeedbackMessage.toEntity() = FeedbackEntity(
    id = id,
    userId = userId,
    userType = userType,
    isRead = isRead,
    content = content,
    ctime = ctime,
    mtime = mtime,
)

/**
 * Inverse of toEntity(), with no fields dropped or converted.
 */
fun FeedbackEntity.toDomain() = FeedbackMessage(
    id = id,
    userId = userId,
    userType = userType,
    isRead = isRead,
    content = content,
    ctime = ctime,
    mtime = mtime,
)
