/*
 * Shared length limits, paging size and import source keys. The content cap depends on the user
 * tier: 5000 by default, the admin cap is double that, and the trial cap is half of it.
 */
package com.ralrazo.aiwriter.util

object AppConstants {
    const val MAX_CONTENT_LENGTH = 5000
    const val MAX_CONTENT_LENGTH_ADMIN = 10000
    /** 体验用户单篇正文上限（字） */
    const val MAX_CONTENT_LENGTH_TRIAL_USER = 2500
    const val MAX_TITLE_LENGTH = 80
    const val MAX_ARTICLE_CONTENT_LENGTH = 1000
    const val MAX_PROFILE_NAME_LENGTH = 16
    const val MAX_PROFILE_DESCRIPTION_LENGTH = 64
    const val MAX_EXTRA_RULE_LENGTH = 1000
    const val MAX_ARTICLE_VERSIONS = 5
    const val MAX_FILE_NAME_LENGTH = 200
    const val RECENT_PAGE_SIZE = 20

    const val IMPORT_SOURCE_TEXT = "text"
    const val IMPORT_SOURCE_LOCAL = "local"
}
