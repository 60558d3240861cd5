package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.util.SettingsManager

object AppRepository {
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    private var currentRecentFreeFilter = "all"
    private var currentRecentProfileFilter: Int? = null
    private val _generatedArticleDetailCache = linkedMapOf<String, GeneratedArticle>()
    private val _articleDetailVersionCache = linkedMapOf<Int, MutableList<GeneratedArticle>>()

    private fun updateArticleStateInAllCaches(
        generatedArticleId: String,
        transform: (GeneratedArticle) -> GeneratedArticle
    ) {
        // Each cache holds its own copy, so the transform is applied separately to every copy
        // found.
        val recentIdx = _recentArticles.indexOfFirst { it.id == generatedArticleId }
        if (recentIdx >= 0) {
            _recentArticles[recentIdx] = transform(_recentArticles[recentIdx])
        }
        _generatedArticleDetailCache[generatedArticleId]?.let {
            _generatedArticleDetailCache[generatedArticleId] = transform(it)
        }
        for ((_, items) in _generatedArticlesByAIdMap) {
            val idx = items.indexOfFirst { it.id == generatedArticleId }
            if (idx >= 0) items[idx] = transform(items[idx])
        }
        for ((_, items) in _generatedArticlesByPIdMap) {
            val idx = items.indexOfFirst { it.id == generatedArticleId }
            if (idx >= 0) items[idx] = transform(items[idx])
        }
    }

    private fun deleteArticleFromAllCaches(generatedArticleId: String) {
        _recentArticles.removeAll { it.id == generatedArticleId }
        _generatedArticleDetailCache.remove(generatedArticleId)
        _articleDetailVersionCache.values.forEach { list ->
            list.removeAll { it.id == generatedArticleId }
        }
        for ((_, items) in _generatedArticlesByAIdMap) {
            items.removeAll { it.id == generatedArticleId }
        }
        for ((_, items) in _generatedArticlesByPIdMap) {
            items.removeAll { it.id == generatedArticleId }
        }
    }

    private fun syncRecentlyBrowsedTitle(
        articleId: String,
        styleId: Int,
        title: String
    ) {
        // Blank titles are never pushed, so an empty title cannot overwrite a known one.
        if (title.isBlank()) return
        RecentlyBrowsedRepository.onTitleChanged(
            articleId = articleId,
            styleId = styleId,
            title = title
        )
    }

    private fun syncRecentlyBrowsedTitleForArticleGroup(articleId: String, title: String) {
        if (title.isBlank()) return
        // Falls back to style id 0 when the article is not cached.
        val styleId = getGeneratedArticleById(articleId)?.generateArticleStyleId ?: 0
        RecentlyBrowsedRepository.onTitleChanged(articleId, styleId, title)
    }

    private fun insertPlaceholderToAllCaches(placeholder: GeneratedArticle, essayIds: List<String>) {
        val profileName = placeholder.profileName
            .ifBlank { getStyleProfileById(placeholder.profileId)?.name ?: findCachedArticleProfileName(placeholder.profileId).orEmpty() }
        val refTitles = placeholder.referenceTitles.ifEmpty {
            essayIds.mapNotNull { getSampleEssayById(it)?.title }
        }
        val finalPlaceholder = placeholder.copy(
            profileName = profileName,
            referenceTitles = refTitles
        )
        val articleId = finalPlaceholder.id

        val matchesFreeFilter = when (currentRecentFreeFilter) {
            "0" -> finalPlaceholder.isFree == 0
            "1" -> finalPlaceholder.isFree == 1
            else -> true
        }
        val matchesProfileFilter = currentRecentProfileFilter == null ||
            finalPlaceholder.profileId == currentRecentProfileFilter.toString()

        // The placeholder enters the recent list only when it passes the active free and profile
        // filters, so the list stays consistent with what was last loaded.
        if (matchesFreeFilter && matchesProfileFilter) {
            // Remove-then-insert keeps a single entry for this id, placed at the front; list
            // copies drop the content body, while the detail cache keeps it.
            _recentArticles.removeAll { it.id == articleId }
            _recentArticles.add(0, finalPlaceholder.copy(content = ""))
        }

        // Removing before putting moves the key to the end of the linked map's order, since
        // re-putting an existing key keeps its old position.
        _generatedArticleDetailCache.remove(articleId)
        _generatedArticleDetailCache[articleId] = finalPlaceholder

        for (eid in essayIds) {
            val list = _generatedArticlesByAIdMap.getOrPut(eid) { mutableListOf() }
            list.removeAll { it.id == articleId }
            list.add(0, finalPlaceholder.copy(content = ""))
        }

        val pid = finalPlaceholder.profileId
        if (pid.isNotBlank()) {
            val list = _generatedArticlesByPIdMap.getOrPut(pid) { mutableListOf() }
            list.removeAll { it.id == articleId }
            list.add(0, finalPlaceholder.copy(content = ""))
        }
    }

    private fun findCachedArticleProfileName(profileId: String): String? {
        if (profileId.isBlank()) return null
        val recentName = _recentArticles
            .firstOrNull { it.profileId == profileId && it.profileName.isNotBlank() }
            ?.profileName
        if (recentName != null) return recentName

        // Recent entries are checked first; otherwise the detail-cache entry with the latest
        // createdAt supplies the name.
        return _generatedArticleDetailCache.values
            .filter { it.profileId == profileId && it.profileName.isNotBlank() }
            .maxByOrNull { it.createdAt }
            ?.profileName
    }

    private fun resolveInheritedProfileName(previous: GeneratedArticle?, fallbackProfileId: String): String {
        val previousName = previous?.profileName.orEmpty()
        if (previousName.isNotBlank()) return previousName
        val targetProfileId = previous?.profileId
            ?.takeIf { it.isNotBlank() && it != "0" }
            ?: fallbackProfileId
        return findCachedArticleProfileName(targetProfileId).orEmpty()
    }

    private fun resolveInheritedFreeAndImported(
        previous: GeneratedArticle?,
        recent: GeneratedArticle?
    ): Pair<Int, Int> {
        // Either source marking the flag as 1 wins; a null source counts as 0, e.g. previous 0 and
        // recent 1 gives 1.
        val isFree = if ((previous?.isFree == 1) || (recent?.isFree == 1)) 1 else 0
        val isImported = if ((previous?.isImported == 1) || (recent?.isImported == 1)) 1 else 0
        return isFree to isImported
    }

    private fun upsertArticleToDetailCache(article: GeneratedArticle): GeneratedArticle {
        val previous = _generatedArticleDetailCache[article.id]
        val mergedProfileName = article.profileName.ifBlank {
            previous?.profileName
                .orEmpty()
                .ifBlank {
                    _recentArticles.firstOrNull { it.id == article.id }?.profileName.orEmpty()
                }
        }
        // Falls back through the detail cache, the recent list and saved settings; -1 when none is known.
        val effectiveKeepVersion = article.lastKeepVersion?.takeIf { it >= 0 }
            ?: previous?.lastKeepVersion?.takeIf { it >= 0 }
            ?: _recentArticles.firstOrNull { it.id == article.id }?.lastKeepVersion?.takeIf { it >= 0 }
            ?: SettingsManager.getArticleKeepVersion(article.id)
            ?: -1
        // When a cached entry exists, blank strings, empty lists, zero numbers and a null
        // paragraphDone in the incoming article keep the cached value. done, draftContent,
        // generateContentScope, isFree and isImported always take the incoming value, even when
        // blank or zero.
        val merged = if (previous != null) {
            previous.copy(
                profileId = article.profileId.ifBlank { previous.profileId },
                generateArticleStyleId = article.generateArticleStyleId.takeIf { it != 0 } ?: previous.generateArticleStyleId,
                done = article.done,
                draftTitle = article.draftTitle.ifBlank { previous.draftTitle },
                title = article.title.ifBlank { previous.title },
                draftContent = article.draftContent,
                content = article.content.ifBlank { previous.content },
                referenceTitles = article.referenceTitles.ifEmpty { previous.referenceTitles },
                referenceArticleIds = article.referenceArticleIds.ifEmpty { previous.referenceArticleIds },
                extraRule = article.extraRule.ifBlank { previous.extraRule },
                styleTendency = article.styleTendency.takeIf { it != 1 } ?: previous.styleTendency,
                generateContentScope = article.generateContentScope,
                profileName = mergedProfileName,
                createdAt = article.createdAt.takeIf { it != 0L } ?: previous.createdAt,
                mtime = article.mtime.takeIf { it != 0L } ?: previous.mtime,
                versionCount = article.versionCount.takeIf { it != 0 } ?: previous.versionCount,
                versionNo = article.versionNo?.takeIf { it > 0 } ?: previous.versionNo,
                lastKeepVersion = effectiveKeepVersion,
                paragraphDone = article.paragraphDone ?: previous.paragraphDone,
                isFree = article.isFree,
                isImported = article.isImported
            )
        } else {
            article.copy(profileName = mergedProfileName, lastKeepVersion = effectiveKeepVersion)
        }

        _generatedArticleDetailCache[article.id] = merged
        // Only finished articles with a positive style id join the version group; an entry with
        // the same id is replaced in place, otherwise appended, so each id appears once per group.
        if (article.generateArticleStyleId > 0 && article.done == 1) {
            val group = _articleDetailVersionCache.getOrPut(article.generateArticleStyleId) { mutableListOf() }
            val index = group.indexOfFirst { it.id == article.id }
            if (index >= 0) {
                group[index] = merged
            } else {
                group.add(merged)
            }
        }
        return merged
    }

}
