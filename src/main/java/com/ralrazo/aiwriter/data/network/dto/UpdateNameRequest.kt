/*
 * Request body carrying the new name as one string.
 */
package com.ralrazo.aiwriter.data.network.dto

data class UpdateNameRequest(
    val name: String
)
