/*
 * Response body holding a name, which defaults to an empty string.
 */
package com.ralrazo.aiwriter.data.network.dto

data class UpdateNameResponse(
    val name: String = ""
)
