/*
 * Makes a fingerprint of paragraph text. It removes all whitespace, hashes the UTF-8 bytes with
 * SHA-256 and keeps the first 16 hex characters, so changes to spacing or line breaks never change
 * the fingerprint.
 */
package com.ralrazo.aiwriter.util

import java.security.MessageDigest

/**
 * 段落内容指纹：去除空白后取 SHA-256 十六进制前 16 位（与 index 无关）
 */
object ContentHashUtil {
    private const val INSERT_ANCHOR_SALT = "insert-anchor:"
    private const val HASH_HEX_LENGTH = 16

    fun paragraphHash(text: String): String {
        val normalized = buildString {
            for (ch in text) {
                if (!ch.isWhitespace()) append(ch)
            }
        }
        // Empty text or text made only of whitespace gives an empty string, not a hash.
        if (normalized.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(normalized.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }.substring(0, HASH_HEX_LENGTH)
    }

    /**
     * The prefix keeps anchor hashes apart from paragraph hashes of the same text. Because the
     * prefix has no whitespace, an empty anchor still gets a hash.
     */
    fun insertAnchorHash(anchorText: String): String =
        paragraphHash(INSERT_ANCHOR_SALT + anchorText)
}
