package com.ralrazo.aiwriter.data.network.dto

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Parses a server time string (ISO-8601 with or without offset, or "yyyy-MM-dd HH:mm:ss") to epoch
 * milliseconds. A time without offset is read in the device's zone. Blank or unparseable input
 * gives 0, which callers treat as "absent".
 */
fun parseIsoTimeToMillis(s: String?): Long {
    if (s.isNullOrBlank()) return 0L
    val text = s.trim()
    return try {
        OffsetDateTime.parse(text).toInstant().toEpochMilli()
    } catch (e: Exception) {
        try {
            val local = if (text.contains('T')) LocalDateTime.parse(text)
            else LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            0L
        }
    }
}
