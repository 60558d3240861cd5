package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.StyleProfileRequest
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.parseProfileColorHex

object AppRepository {

    // ===== 内存存储 =====

    /** 所有风格档案（内存中） */
    private val _styleProfiles = mutableListOf<StyleProfile>()

    suspend fun createStyleProfileToNetwork(
        name: String,
        description: String,
        isSample: Int? = null,
        color: String? = null,
    ): NetworkResult<StyleProfile> {
        val request = StyleProfileRequest(
            name = name,
            description = description,
            isSample = isSample,
            color = color,
        )
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.createStyleProfile(request)
        }

        return when (apiResult) {
            is NetworkResult.Success -> {
                // Only conversion and cache updates are guarded here; network failures already
                // arrive as results from safeApiCall.
                try {
                    val profile = apiResult.data.toDomain()
                    // Keep the requested color when the server returns none
                    val normalizedProfile = if (profile.color.isBlank() && !color.isNullOrBlank()) {
                        profile.copy(color = color)
                    } else {
                        profile
                    }
                    // New profiles go to the front, so the newest comes first.
                    _styleProfiles.add(0, normalizedProfile)
                    // The color state is only set when the hex parses, so a blank or malformed
                    // color leaves it untouched.
                    val profileColor = normalizedProfile.color.parseProfileColorHex()
                    if (profileColor != null) {
                        ProfileColorState.set(normalizedProfile.id, profileColor)
                    }
                    NetworkResult.Success(normalizedProfile)
                } catch (e: Exception) {
                    // A conversion failure reloads the list from the network and reports code -1
                    // with the exception attached.
                    fetchStyleProfilesFromNetwork()
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }

            is NetworkResult.ClientError -> apiResult

            is NetworkResult.ServerError -> apiResult
        }
    }

    suspend fun updateStyleProfileToNetwork(
        id: Int,
        name: String,
        description: String,
        isSample: Int? = null,
    ): NetworkResult<StyleProfile> {
        // No color is sent on update, so the color can only be changed through what the server
        // returns.
        val request = StyleProfileRequest(
            name = name,
            description = description,
            isSample = isSample,
        )
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.updateStyleProfile(
                id = id,
                request = request,
            )
        }

        return when (apiResult) {
            is NetworkResult.Success -> {
                try {
                    val updatedProfile = apiResult.data.toDomain()
                    val index = _styleProfiles.indexOfFirst { it.id == updatedProfile.id }
                    // A profile not already in the list is not added here, so the list is left
                    // unchanged.
                    if (index >= 0) {
                        val oldProfile = _styleProfiles[index]
                        // Blank color and zero timestamps from the server keep the local values
                        _styleProfiles[index] = oldProfile.copy(
                            name = updatedProfile.name,
                            description = updatedProfile.description,
                            articleCount = updatedProfile.articleCount,
                            isSample = updatedProfile.isSample,
                            color = updatedProfile.color.ifBlank { oldProfile.color },
                            createdAt = updatedProfile.createdAt.takeIf { it != 0L }
                                ?: oldProfile.createdAt,
                            mtime = updatedProfile.mtime.takeIf { it != 0L } ?: oldProfile.mtime,
                        )
                    }
                    // The caller gets the server's profile as returned, which may have a blank
                    // color or zero timestamps, while the list holds the merged copy.
                    NetworkResult.Success(updatedProfile)
                } catch (e: Exception) {
                    fetchStyleProfilesFromNetwork()
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }

            is NetworkResult.ClientError -> apiResult

            is NetworkResult.ServerError -> apiResult
        }
    }

}
