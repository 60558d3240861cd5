package com.ralrazo.aiwriter.data.repository

/**
 * Business codes some endpoints send in the response envelope; Success mirrors HTTP 200.
 */
object HttpStatusCode {
    const val Success = 200
}
