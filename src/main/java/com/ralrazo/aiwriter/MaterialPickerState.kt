/*
 * In-process handoff between a caller and the material picker through plain, unsynchronised,
 * non-observable vars. The caller stores incoming IDs for the picker to take once. The picker
 * stores selected IDs, titles and a committed flag for the caller to take once.
 */
package com.ralrazo.aiwriter

/**
 * 素材选择器结果传递中介（进程内）
 */
object MaterialPickerState {
    // 待提交的素材ID列表
    private var pendingSelectedIds: List<String> = emptyList()
    // 待提交的素材标题列表
    private var pendingSelectedTitles: List<String> = emptyList()
    // 标记是否有待消费的结果
    private var pendingResultCommitted: Boolean = false

    // 传入选择器的素材ID列表
    private var pendingIncomingIds: List<String> = emptyList()

    fun getPendingSelectedIds(): List<String> = pendingSelectedIds
    fun setPendingSelectedIds(value: List<String>) { pendingSelectedIds = value }

    fun getPendingSelectedTitles(): List<String> = pendingSelectedTitles
    fun setPendingSelectedTitles(value: List<String>) { pendingSelectedTitles = value }

    fun getPendingResultCommitted(): Boolean = pendingResultCommitted
    fun setPendingResultCommitted(value: Boolean) { pendingResultCommitted = value }

    /**
     * Reflects only the committed flag, not whether the lists hold anything, so set the lists
     * before marking the result committed.
     */
    val hasPending: Boolean get() = pendingResultCommitted

    /**
     * With ["a","b"] and ["A","B"] stored, this returns that pair and resets everything, so a
     * second call returns two empty lists.
     */
    fun consume(): Pair<List<String>, List<String>> {
        val ids = pendingSelectedIds
        val titles = pendingSelectedTitles
        pendingSelectedIds = emptyList()
        pendingSelectedTitles = emptyList()
        pendingResultCommitted = false
        return ids to titles
    }

    fun getPendingIncomingIds(): List<String> = pendingIncomingIds
    fun setPendingIncomingIds(value: List<String>) { pendingIncomingIds = value }
    fun consumeIncomingIds(): List<String> {
        val ids = pendingIncomingIds
        pendingIncomingIds = emptyList()
        return ids
    }

    /**
     * Resets both directions, including incoming IDs that consume leaves alone.
     */
    fun clear() {
        pendingSelectedIds = emptyList()
        pendingSelectedTitles = emptyList()
        pendingIncomingIds = emptyList()
        pendingResultCommitted = false
    }
}
