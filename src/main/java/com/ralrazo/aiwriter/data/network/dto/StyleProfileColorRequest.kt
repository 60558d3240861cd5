/*
 * Request body carrying a single color string for a style profile.
 */
package com.ralrazo.aiwriter.data.network.dto

data class StyleProfileColorRequest(
    val color: String
)
