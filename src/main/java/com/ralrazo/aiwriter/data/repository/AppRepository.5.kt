package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.StyleProfileColorRequest
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.parseProfileColorHex

object AppRepository {

    private val _styleProfiles = mutableListOf<StyleProfile>()
    private val _sampleEssays = mutableListOf<SampleEssay>()

    suspend fun updateStyleProfileColorToNetwork(id: String, colorHex: String): NetworkResult<Unit> {
        // A non-numeric id fails with code -1 before any request is sent.
        val numericId = id.toIntOrNull() ?: return NetworkResult.ClientError(-1, "无效的类别 ID")
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.updateStyleProfileColor(numericId, StyleProfileColorRequest(colorHex)) }
        return when (result) {
            is NetworkResult.Success -> {
                // The cache changes only after the server accepts the colour; an id not in the
                // cache is skipped.
                _styleProfiles.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { idx ->
                    _styleProfiles[idx] = _styleProfiles[idx].copy(colorHex = colorHex)
                }
                // Keep the in-memory colour state in sync with the saved colour
                parseProfileColorHex(colorHex)?.let { ProfileColorState.set(id, it) }
                NetworkResult.Success(Unit)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    suspend fun fetchSystemProfile(): NetworkResult<SystemProfileResponse> {
        // Codes 200 and 0 both count as success for this endpoint.
        val result = RetrofitClient.safeApiCall(codeCheck = { code -> code == 200 || code == 0 }) {
            RetrofitClient.apiService.getSystemProfile()
        }
        return when (result) {
            is NetworkResult.Success -> {
                // A success whose payload is not a SystemProfileResponse is reported as a
                // ServerError with code -1.
                val data = result.data as? SystemProfileResponse
                if (data != null) NetworkResult.Success(data)
                else NetworkResult.ServerError(-1, "系统画像数据异常", null)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    fun getSampleEssaysByProfileId(profileId: String): List<SampleEssay> = _sampleEssays.filter { it.profileId == profileId }
    fun getSampleEssayById(id: String): SampleEssay? = _sampleEssays.find { it.id == id }

    fun addSampleEssay(essay: SampleEssay) { _sampleEssays.add(0, essay) }

    /**
     * Removes every entry with this id; an unknown id changes nothing.
     */
    fun deleteSampleEssay(id: String) { _sampleEssays.removeAll { it.id == id } }

    fun updateSampleEssayInCache(essay: SampleEssay) {
        val idx = _sampleEssays.indexOfFirst { it.id == essay.id }
        if (idx >= 0) {
            val existing = _sampleEssays[idx]
            // Merge rule: an incoming "0" profileId, blank text or zero number counts as "not
            // supplied" and keeps the cached value, while done is always taken from the incoming
            // essay.
            _sampleEssays[idx] = existing.copy(
                profileId = essay.profileId.takeIf { it != "0" } ?: existing.profileId,
                title = essay.title.ifBlank { existing.title },
                content = essay.content.ifBlank { existing.content },
                shortContent = essay.shortContent.ifBlank { existing.shortContent },
                done = essay.done,
                isSave = essay.isSave.takeIf { it != 0 } ?: existing.isSave,
                createdAt = essay.createdAt.takeIf { it != 0L } ?: existing.createdAt,
                mtime = essay.mtime.takeIf { it != 0L } ?: existing.mtime,
            )
        } else {
            // An unknown id is inserted at the front, matching addSampleEssay's newest-first
            // order.
            _sampleEssays.add(0, essay)
        }
    }

}
