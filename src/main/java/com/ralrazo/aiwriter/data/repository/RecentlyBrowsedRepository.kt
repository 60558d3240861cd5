/*
 * Keeps a list of recently browsed articles as JSON under one SharedPreferences key, holding at
 * most MAX_RECORDS entries. init must run first: until then reads return an empty list and writes
 * are silently dropped. Each public mutator is synchronized on the object and does a full load,
 * modify, save cycle, so concurrent calls cannot interleave their edits.
 */
package com.ralrazo.aiwriter.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 最近浏览记录仓库。
 *
 * 记录关联文章与更新时间；只保留最近 30 条。
 */
object RecentlyBrowsedRepository {
    private const val TAG = "RecentlyBrowsedRepo"
    private const val PREFS_NAME = "recently_browsed_articles"
    private const val KEY_RECORDS = "records"

    const val MAX_RECORDS = 30

    /** 累计停留满该时长才视为“有效浏览” */
    const val MIN_DWELL_MS = 3_000L

    /**
     * A styleId of zero or less means the record has no style, and it can then only be matched by
     * articleId.
     */
    data class Record(
        val articleId: String,
        val styleId: Int,
        val title: String,
        val lastActiveAt: Long,
    )

    private var prefs: SharedPreferences? = null
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds Record objects rather than
     * maps.
     */
    private val recordListType: Type = object : TypeToken<List<Record>>() {}.type

    @Synchronized
    fun init(context: Context) {
        if (prefs == null) {
            // Using the application context keeps the singleton from holding an Activity.
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /** 是否达到最近浏览停留阈值 */
    fun qualifies(dwellMs: Long): Boolean = dwellMs >= MIN_DWELL_MS

    /** 当前全部记录，按最近活跃时间倒序 */
    @Synchronized
    fun records(): List<Record> = load().sortedByDescending { it.lastActiveAt }

    /**
     * 记录或刷新一次浏览。
     * 同一 [articleId] 或同一 [styleId]（>0）仅保留一条；时间更新到当前，并移动到列表最前。
     * 调用方应在文章详情页累计 ≥ [MIN_DWELL_MS] 后再调用。
     */
    @Synchronized
    fun recordBrowse(articleId: String, styleId: Int, title: String) {
        if (articleId.isBlank()) return
        val items = load().toMutableList()
        // The existing record is captured before removal so its title can be reused when the new
        // title is blank.
        val existing = items.firstOrNull { isSameArticle(it, articleId, styleId) }
        // This may remove several records: for example, one with the same articleId and another
        // sharing styleId 5.
        items.removeAll { isSameArticle(it, articleId, styleId) }
        val finalTitle = title.ifBlank { existing?.title ?: "" }
        val now = System.currentTimeMillis()
        items.add(Record(articleId, styleId, finalTitle, now))
        // The new record has the latest time, so it sorts first, and take drops the oldest beyond
        // 30.
        save(items.sortedByDescending { it.lastActiveAt }.take(MAX_RECORDS))
    }

    /**
     * 标题变更时同步最近浏览中缓存的标题，并将更新时间刷新到当前。
     */
    @Synchronized
    fun onTitleChanged(articleId: String, styleId: Int, newTitle: String) {
        if (articleId.isBlank() || newTitle.isBlank()) return
        val items = load().toMutableList()
        val index = items.indexOfFirst { isSameArticle(it, articleId, styleId) }
        // A title change for an article that was never browsed does not create a record.
        if (index < 0) return
        val old = items[index]
        if (old.title == newTitle) return
        // An existing positive styleId is kept; a missing one is filled from the caller.
        items[index] = old.copy(
            styleId = if (old.styleId > 0) old.styleId else styleId,
            title = newTitle,
            lastActiveAt = System.currentTimeMillis(),
        )
        // Order is not changed here because records() sorts by lastActiveAt when it reads.
        save(items)
    }

    /**
     * 草稿发布为正式文章后，将旧草稿 id 对应记录迁移到正式 id；
     * 若正式 id 已有浏览记录，只保留一条。
     */
    @Synchronized
    fun migrateArticle(oldArticleId: String, newArticleId: String, newTitle: String, newStyleId: Int = 0) {
        if (oldArticleId.isBlank() || newArticleId.isBlank() || oldArticleId == newArticleId) return
        val items = load().toMutableList()
        // Only articleId is matched here, not styleId.
        val oldRecord = items.firstOrNull { it.articleId == oldArticleId } ?: return
        // Removing both ids leaves exactly one record for the new id after the add, and the list
        // never grows.
        items.removeAll { it.articleId == newArticleId || it.articleId == oldArticleId }
        val finalStyleId = if (newStyleId > 0) newStyleId else oldRecord.styleId
        val finalTitle = newTitle.ifBlank { oldRecord.title }
        val now = System.currentTimeMillis()
        items.add(Record(newArticleId, finalStyleId, finalTitle, now))
        save(items)
    }

    /** 删除指定文章对应的最近浏览记录。 */
    @Synchronized
    fun removeArticle(articleId: String) {
        if (articleId.isBlank()) return
        val items = load()
        val filtered = items.filter { it.articleId != articleId }
        // The write is skipped when nothing matched.
        if (filtered.size != items.size) save(filtered)
    }

    @Synchronized
    fun removeArticles(articleIds: Collection<String>) {
        if (articleIds.isEmpty()) return
        val idSet = articleIds.toSet()
        val items = load()
        val filtered = items.filter { it.articleId !in idSet }
        if (filtered.size != items.size) save(filtered)
    }

    @Synchronized
    fun removeByStyleId(styleId: Int) {
        // Without this guard, every record that has no style would be deleted.
        if (styleId <= 0) return
        val items = load()
        val filtered = items.filter { it.styleId != styleId }
        if (filtered.size != items.size) save(filtered)
    }

    @Synchronized
    fun clearAll() {
        save(emptyList())
    }

    private fun isSameArticle(record: Record, articleId: String, styleId: Int): Boolean {
        // A styleId match counts only when it is positive, so two records without a style never
        // match each other.
        return record.articleId == articleId ||
            (styleId > 0 && record.styleId == styleId)
    }

    private fun load(): List<Record> {
        val p = prefs ?: return emptyList()
        val json = p.getString(KEY_RECORDS, null) ?: return emptyList()
        return try {
            // fromJson returns null for the literal JSON null, and corrupt data is treated as
            // empty, so the next save overwrites it.
            gson.fromJson<List<Record>>(json, recordListType) ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "读取最近浏览记录失败，已忽略: ${e.message}")
            emptyList()
        }
    }

    private fun save(list: List<Record>) {
        val p = prefs ?: return
        try {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            p.edit().putString(KEY_RECORDS, gson.toJson(list)).apply()
        } catch (e: Exception) {
            Log.w(TAG, "保存最近浏览记录失败: ${e.message}")
        }
    }
}
