package com.ralrazo.aiwriter.data.network

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the API base URL from SharedPreferences.
 * Call [init] before reading a custom URL; until then only the environment default is used.
 *
 * The custom URL, when set and not blank, overrides the [ApiEnvironment] default.
 */
object ApiConfig {

    private const val PREFS_NAME = "api_config"
    private const val KEY_CUSTOM_URL = "custom_base_url"

    /**
     * Volatile so a value set by init on one thread is seen by readers on other threads.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** The custom URL if one is stored, otherwise the current environment's URL. */
    val baseUrl: String
        get() = prefs?.getString(KEY_CUSTOM_URL, null).takeIf { !it.isNullOrBlank() }
            ?: ApiEnvironment.current.baseUrl

    /** The current environment's URL, independent of any user override. */
    val defaultBaseUrl: String get() = ApiEnvironment.current.baseUrl

    /**
     * A stored blank string counts as no custom URL here and in baseUrl, though getCustomUrl still
     * returns it.
     */
    val hasCustomUrl: Boolean
        get() = prefs?.getString(KEY_CUSTOM_URL, null).let { !it.isNullOrBlank() }

    fun getCustomUrl(): String? = prefs?.getString(KEY_CUSTOM_URL, null)

    /** Persist a custom endpoint. */
    fun setCustomUrl(url: String) {
        // Before init, prefs is null and this silently does nothing. The same holds for
        // resetToDefault.
        prefs?.edit()?.putString(KEY_CUSTOM_URL, url)?.apply()
    }

    fun resetToDefault() {
        prefs?.edit()?.remove(KEY_CUSTOM_URL)?.apply()
    }
}
