package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.SampleEssayRequest

object AppRepository {

    /**
     * Cache shared by all profiles; ids and profileIds are held as strings, so Int ids are
     * compared via toString().
     */
    private val _sampleEssays = mutableListOf<SampleEssay>()

    suspend fun fetchSampleEssaysFromNetwork(
        profileId: Int
    ): NetworkResult<List<SampleEssay>> {
        val res = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getSampleEssaysByProfileId(profileId)
        }
        return when (res) {
            is NetworkResult.Success -> {
                val responses = res.data
                // The cached essay with the same id goes into mergeToDomain, or null when none is
                // cached.
                val merged = responses.map { response ->
                    val existing = _sampleEssays.firstOrNull { it.id == response.id?.toString() }
                    response.mergeToDomain(existing)
                }
                // 合并到本地缓存：替换同 profileId 下的旧数据，保留其他 Profile 的数据
                _sampleEssays.removeAll { it.profileId == profileId.toString() }
                _sampleEssays.addAll(0, merged)
                // Returns the profile's entries from the cache rather than the raw merged list.
                NetworkResult.Success(getSampleEssaysByProfileId(profileId.toString()))
            }
            is NetworkResult.ClientError -> res
            is NetworkResult.ServerError -> res
        }
    }

    suspend fun createSampleEssayToNetwork(
        profileId: Int,
        title: String,
        content: String,
        isSave: Int = 1
    ): NetworkResult<SampleEssay> {
        val res = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.createSampleEssay(
                SampleEssayRequest(
                    profileId = profileId,
                    title = title,
                    content = content,
                    isSave = isSave,
                )
            )
        }
        return when (res) {
            is NetworkResult.Success -> {
                // A conversion failure here still means the server saved the essay, so the profile
                // is refetched and a ServerError with code -1 is returned.
                try {
                    val saved = res.data.toDomain()
                    // Drops any earlier copy with the same id so the list keeps one entry per id.
                    _sampleEssays.removeAll { it.id == saved.id }
                    _sampleEssays.add(0, saved)
                    notifyQuotaChanged()
                    NetworkResult.Success(saved)
                } catch (e: Exception) {
                    // 成功但数据转换异常：重新获取一次该 Profile 的样例文章以校准本地数据
                    fetchSampleEssaysFromNetwork(profileId)
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }
            is NetworkResult.ClientError -> res
            is NetworkResult.ServerError -> res
        }
    }

}
