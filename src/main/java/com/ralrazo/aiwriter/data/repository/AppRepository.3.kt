package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.parseProfileColorHex

/**
 * Process-wide in-memory cache of profiles, essays and articles. The underscore-prefixed backing
 * lists trigger the naming lint suppressed here.
 */
@Suppress("ObjectPropertyName")
object AppRepository {

    // ==================== Remote CRUD: Style Profile ====================

    private val _styleProfiles = mutableListOf<StyleProfile>()
    private val _sampleEssays = mutableListOf<SampleEssay>()
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    /**
     * Local state is cascaded only after the server confirms the delete. On either error the cache
     * stays unchanged and the error result is returned as is.
     */
    suspend fun deleteStyleProfileFromNetwork(id: String): NetworkResult<Unit> {
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.deleteStyleProfile(id) }
        when (result) {
            is NetworkResult.Success -> {
                // Remove the profile locally together with its essays, articles and cached articles
                _styleProfiles.removeAll { it.id == id }
                _sampleEssays.removeAll { it.profileId == id }
                _recentArticles.removeAll { it.profileId == id }
                _generatedArticlesByPIdMap.remove(id)
            }
            is NetworkResult.ClientError -> {}
            is NetworkResult.ServerError -> {}
        }
        return result
    }
    /** Get the full list of style profiles */
    fun getStyleProfiles(): List<StyleProfile> = _styleProfiles.toList()

    /** Find a single style profile by ID */
    fun getStyleProfileById(id: String): StyleProfile? =
        _styleProfiles.firstOrNull { it.id == id }

    /**
     * Add a style profile.
     */
    fun addStyleProfile(profile: StyleProfile) {
        // Index 0 keeps the newest profile first in getStyleProfiles().
        _styleProfiles.add(0, profile) // Insert at the front (most recent)
    }

    /**
     * Delete a style profile and cascade-delete associated sample essays and articles.
     */
    fun deleteStyleProfile(id: String) {
        // Local-only cascade with no network call.
        _styleProfiles.removeAll { it.id == id }
        _sampleEssays.removeAll { it.profileId == id }
        _recentArticles.removeAll { it.profileId == id }
        _generatedArticlesByPIdMap.remove(id)
    }

    // ==================== Remote CRUD: Style Profile ====================

    /**
     * Fetch style profiles from remote, convert DTOs to domain models,
     * and populate the local cache. Returns the error result unchanged on failure.
     */
    suspend fun fetchStyleProfilesFromNetwork(): NetworkResult<List<StyleProfile>> {
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getStyleProfiles() }
        return when (result) {
            is NetworkResult.Success -> {
                val dtos = result.data
                val domainProfiles = dtos.map { it.toDomain() }

                // Populate local cache
                _styleProfiles.clear()
                _styleProfiles.addAll(domainProfiles)

                // Register each profile's color in ProfileColorState
                for (profile in domainProfiles) {
                    val color = parseProfileColorHex(profile.color)
                    // Unparseable colors are skipped, so any color already set for that id is
                    // kept.
                    if (color != null) {
                        ProfileColorState.set(profile.id, color)
                    }
                }

                // Returns a copy so callers cannot mutate the cache.
                NetworkResult.Success(_styleProfiles.toList())
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }
}
