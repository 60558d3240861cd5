/*
 * Import result read through Gson's snake_case names; every field has a default, so a missing key
 * leaves 0, an empty title, or isImported at 1.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class ImportArticleResponse( @SerializedName("generate_article_style_id") val generateArticleStyleId: Int = 0, @SerializedName("generate_article_id") val generateArticleId: Int = 0, val title: String = "", @SerializedName("is_imported") val isImported: Int = 1, )
