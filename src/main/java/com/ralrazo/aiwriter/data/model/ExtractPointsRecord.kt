package com.ralrazo.aiwriter.data.model

/**
 * 章纲提取记录：只记录阶段性提取到的章纲
 */
data class ExtractPointsRecord(
    val points: String,
    val extractType: Int, // 章纲类型，1 - 简题，2 - 大纲，3 - 细纲
    val updatedAt: Long
)
