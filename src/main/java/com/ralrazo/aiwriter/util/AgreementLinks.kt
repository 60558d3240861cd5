/*
 * Holds the fixed addresses of the legal pages and opens one in an outside viewer through an
 * ACTION_VIEW intent, logging a warning instead of throwing if starting the activity fails.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object AgreementLinks {
    private const val BASE_URL = "https://agreements.example/html/"

    const val PRIVACY_POLICY = BASE_URL + "privacy_policy.html"
    const val USER_AGREEMENT = BASE_URL + "user_agreement.html"
    const val PAY_SERVICE_AGREEMENT = BASE_URL + "pay_service_agreement.html"
    const val OPEN_SOURCE_LICENSE = BASE_URL + "open_source_license.html"

    /**
     * The NEW_TASK flag lets this be called with a non-activity context, such as the application
     * context, which cannot start an activity without it.
     */
    fun open(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w("AgreementLinks", "打开 $url 失败: ${e.message}")
        }
    }
}
