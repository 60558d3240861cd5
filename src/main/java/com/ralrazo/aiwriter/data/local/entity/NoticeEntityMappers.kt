/*
 * Maps notices between Notice and NoticeEntity, copying five same-named fields each way.
 */
package com.ralrazo.aiwriter.data.local.entity

import com.ralrazo.aiwriter.data.model.Notice

/**
 * Field-for-field copy, with the times kept as given.
 */
fun Notice.toEntity() = NoticeEntity(
    id = id,
    title = title,
    content = content,
    publishTime = publishTime,
    expireTime = expireTime,
)

/**
 * Inverse of Notice.toEntity above.
 */
fun NoticeEntity.toDomain() = Notice(
    id = id,
    title = title,
    content = content,
    publishTime = publishTime,
    expireTime = expireTime,
)
