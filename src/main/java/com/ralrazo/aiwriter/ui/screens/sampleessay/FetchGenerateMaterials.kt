/*
 * Suspends while the material repository fetches its materials and returns nothing.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import com.ralrazo.aiwriter.data.repository.MaterialRepository

/** 拉取素材库 */
internal suspend fun fetchGenerateMaterials() {
    MaterialRepository.fetchMaterials()
}
