/*
 * Declares storage for paragraph versions, grouped by the pair article_id and latest_hash. Callers
 * insert versions, read a group or test whether it exists, list an article's group keys, and
 * relabel a whole group with rekeyGroup. trimToLatest caps a group's size. Deletes work per group,
 * per article or over the whole table.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity

/**
 * 段落版本 DAO。
 */
@Dao
interface ParagraphVersionDao {

    /** 插入一个新版本，返回 version_id。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(version: ParagraphVersionEntity): Long

    /** 获取同一 (article_id, latest_hash) 组的所有版本，按 version_id ASC 返回。 */
    @Query("SELECT * FROM paragraph_versions WHERE article_id = :articleId AND latest_hash = :latestHash ORDER BY version_id ASC")
    suspend fun getGroup(articleId: String, latestHash: String): List<ParagraphVersionEntity>

    /** 判断 (article_id, latest_hash) 组是否存在。 */
    @Query("SELECT EXISTS(SELECT 1 FROM paragraph_versions WHERE article_id = :articleId AND latest_hash = :latestHash)")
    suspend fun existsGroup(articleId: String, latestHash: String): Boolean

    /** 获取某文章下全部唯一的 latest_hash 列表（去重）。 */
    @Query("SELECT DISTINCT latest_hash FROM paragraph_versions WHERE article_id = :articleId")
    suspend fun getGroupKeys(articleId: String): List<String>

    /** 将 oldHash 对应的整组改为 newHash。 */
    @Query("UPDATE paragraph_versions SET latest_hash = :newHash WHERE article_id = :articleId AND latest_hash = :oldHash")
    suspend fun rekeyGroup(articleId: String, oldHash: String, newHash: String)

    /** 只保留最新 N 个版本（按 version_id DESC），删除多余旧版本。 */
    @Query(
        "DELETE FROM paragraph_versions WHERE article_id = :articleId AND latest_hash = :latestHash " +
            "AND version_id NOT IN (" +
            "SELECT version_id FROM paragraph_versions WHERE article_id = :articleId AND latest_hash = :latestHash " +
            "ORDER BY version_id DESC LIMIT :keep" +
            ")"
    )
    /**
     * The subquery keeps the keep rows with the highest version_id, and the outer DELETE drops the
     * rest of the group. For ids 4, 7, 9 and 12 with keep = 3, only 4 is removed. keep = 0 empties
     * the group. In SQLite a negative LIMIT means no limit, so a negative keep removes nothing.
     */
    suspend fun trimToLatest(articleId: String, latestHash: String, keep: Int)

    /** 删除某段落的全部版本。 */
    @Query("DELETE FROM paragraph_versions WHERE article_id = :articleId AND latest_hash = :latestHash")
    suspend fun deleteGroup(articleId: String, latestHash: String)

    /** 删除某文章的全部版本。 */
    @Query("DELETE FROM paragraph_versions WHERE article_id = :articleId")
    suspend fun deleteByArticle(articleId: String)

    /**
     * Clears the versions of every article at once, unlike deleteByArticle and deleteGroup.
     */
    @Query("DELETE FROM paragraph_versions")
    suspend fun deleteAll()
}
