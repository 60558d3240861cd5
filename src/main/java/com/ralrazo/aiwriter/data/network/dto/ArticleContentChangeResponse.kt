/*
 * Pairs an article id with its mtime text and exposes that time in milliseconds.
 */
package com.ralrazo.aiwriter.data.network.dto

data class ArticleContentChangeResponse(
    val id: Int = 0,
    val mtime: String = ""
) {
    /**
     * This getter parses mtime again on every read; the result is not stored.
     */
    val mtimeMillis: Long
        get() = parseIsoTimeToMillis(mtime)
}
