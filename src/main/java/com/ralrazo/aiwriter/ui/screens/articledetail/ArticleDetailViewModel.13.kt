package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.util.ParagraphSplitter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    private var pendingTextOffset: Int? = null
    private var pendingTextRangeEnd: Int? = null
    private var pendingTextRangeStart: Int? = null
    private val editUndoStack: SnapshotStateList<TextFieldValue> = mutableStateListOf()
    private val editRedoStack: SnapshotStateList<TextFieldValue> = mutableStateListOf()
    private val maxEditHistorySize: Int
    private var editTargetCharRange: IntRange = IntRange.EMPTY
    private val dialogCloseSettleMs: Long

    /** Enters paragraph edit mode to merge two adjacent paragraphs. */
    fun showMergeParagraph(firstText: String, secondText: String, firstParagraphIndex: Int) {
        if (firstText.isBlank() || secondText.isBlank()) return
        val content = getArticle()?.content.orEmpty()
        val ranges = computeParagraphCharRanges(content)
        val firstRange = ranges.getOrNull(firstParagraphIndex)
        val secondParagraphIndex = firstParagraphIndex + 1
        val secondRange = ranges.getOrNull(secondParagraphIndex)
        if (firstRange != null && secondRange != null) {
            // The range runs from the first paragraph's start to the second's last character, so
            // the stored original also holds the separator between them; it has exactly that
            // range's length, which lets confirmEditParagraph match it with regionMatches.
            editTargetCharRange = firstRange.first..secondRange.last
            setEditingParagraphOriginal(content.substring(firstRange.first, secondRange.last + 1))
        } else {
            // With an empty range, saving falls back to replacing the first occurrence of the
            // original text, and editBlockStartParagraphCount returns null, so article-wide target
            // indices are unknown.
            editTargetCharRange = IntRange.EMPTY
            setEditingParagraphOriginal(
                findMergeSpan(content, firstText, secondText) ?: "$firstText\n\n$secondText",
            )
        }
        // The editor shows both texts joined with no separator, and the cursor sits at the join:
        // "Ab" and "Cd" give "AbCd" with the cursor at 2.
        setEditingArticleContent("$firstText$secondText")
        setEditParagraphValue(
            TextFieldValue(text = "$firstText$secondText", selection = TextRange(firstText.length)),
        )
        // Undo must not reach values from an earlier edit session.
        editUndoStack.clear()
        editRedoStack.clear()
        setEditTargetParagraphIndices(listOf(firstParagraphIndex, secondParagraphIndex))
        setEditParagraphMode("merge")
        // This is the snapshot editBlockStartParagraphCount counts against, so it must be the
        // content the target range was computed from.
        setEditingBaseContent(content)
        if (isInsertParagraphMode()) exitInsertParagraphMode()
        dismissMoreMenu()
        clearSavedParagraphHighlight()
        setShowExitEditConfirmDialog(false)
        setParagraphEditActive(true)
    }

    /** Cancel edit and clear draft state. */
    fun cancelParagraphEdit() {
        setParagraphEditActive(false)
        setEditTargetParagraphIndices(emptyList())
        editTargetCharRange = IntRange.EMPTY
        setEditingBaseContent("")
        setEditingArticleContent("")
        setEditingParagraphOriginal("")
        setEditParagraphValue(TextFieldValue("", selection = TextRange(0)))
        editUndoStack.clear()
        editRedoStack.clear()
    }

    /**
     * Applies a new editor value; a change of the text pushes the previous value onto the undo
     * stack (dropping the oldest entry when full) and clears the redo stack.
     */
    fun updateEditParagraphValue(newValue: TextFieldValue) {
        val current = getEditParagraphValue()
        if (newValue == current) return
        // Selection-only changes replace the value but add no undo entry and keep the redo stack.
        if (newValue.text != current.text) {
            // The undo stack never grows past maxEditHistorySize: once it is full, each new change
            // drops the oldest entry.
            if (editUndoStack.size >= maxEditHistorySize) {
                editUndoStack.removeAt(0)
            }
            editUndoStack.add(current)
            editRedoStack.clear()
        }
        setEditParagraphValue(newValue)
        setEditingArticleContent(newValue.text)
    }

    /** Undo edit (paragraph edit mode). */
    fun undoParagraphEdit() {
        if (editUndoStack.isEmpty()) return
        // The current value goes onto the redo stack first, so redo can return to it.
        editRedoStack.add(getEditParagraphValue())
        val prev = editUndoStack.removeAt(editUndoStack.lastIndex)
        setEditParagraphValue(prev)
        setEditingArticleContent(prev.text)
    }

    /** Redo edit (paragraph edit mode). */
    fun redoParagraphEdit() {
        if (editRedoStack.isEmpty()) return
        editUndoStack.add(getEditParagraphValue())
        val next = editRedoStack.removeAt(editRedoStack.lastIndex)
        setEditParagraphValue(next)
        setEditingArticleContent(next.text)
    }

    /** Leaves edit mode, asking for confirmation first when the text was changed. */
    fun requestExitParagraphEdit() {
        if (!isParagraphEditActive()) return
        if (getEditingArticleContent() != getEditingParagraphOriginal()) {
            setShowExitEditConfirmDialog(true)
            return
        }
        cancelParagraphEdit()
    }

    /** Discards the changes and leaves edit mode once the confirmation dialog has closed. */
    fun discardExitEdit() {
        setShowExitEditConfirmDialog(false)
        // The coroutine waits dialogCloseSettleMs so the dialog can finish closing before the edit
        // state is torn down.
        viewModelScope.launch {
            delay(dialogCloseSettleMs)
            cancelParagraphEdit()
        }
    }

    /** Dismiss the exit-edit confirmation dialog without exiting edit mode. */
    fun dismissExitEditConfirmDialog() {
        setShowExitEditConfirmDialog(false)
    }

    /** Save edited paragraph. */
    fun confirmEditParagraph() {
        val article = getArticle() ?: return
        val newText = getEditingArticleContent()
        val oldText = getEditingParagraphOriginal()
        // isEditingParagraph stays true while a save runs, so a second confirm returns here; blank
        // text is never saved.
        if (newText.isBlank() || isEditingParagraph()) return
        // When the target char range is set and the article still holds the original text there,
        // that range is replaced; otherwise the first occurrence of the original text is replaced.
        val editRange = editTargetCharRange
        // Anchored replacement needs the range in bounds and the article still holding the
        // original text at its start; otherwise the whole range could overwrite changed text.
        val useAnchored = !editRange.isEmpty() &&
            editRange.last < article.content.length &&
            article.content.regionMatches(editRange.first, oldText, 0, oldText.length)
        val updatedContent = if (useAnchored) {
            article.content.replaceRange(editRange.first, editRange.last + 1, newText)
        } else {
            // Literal replacement of the first match; if the original text is no longer present,
            // the content stays unchanged.
            article.content.replaceFirst(oldText, newText)
        }
        val anchoredRange = editRange
        // This is set before the launch so that repeated taps are rejected at once.
        setEditingParagraph(true)
        viewModelScope.launch {
            saveEditedParagraph(
                article = article,
                updatedContent = updatedContent,
                replacedText = oldText,
                editedText = newText,
                useAnchored = useAnchored,
                anchoredRange = anchoredRange,
            )
        }
    }

    /** Character range of each paragraph of the body. */
    private fun computeParagraphCharRanges(content: String): List<IntRange> =
        ParagraphSplitter.split(content).map { it.rawRange }

    /** The paragraph covering `offset`, or the immediately preceding paragraph if the cursor is at its end. */
    private fun paragraphRangeAt(content: String, offset: Int): IntRange? {
        val ranges = computeParagraphCharRanges(content).filterNotNull()
        ranges.firstOrNull { offset in it }?.let { return it }
        // Ranges are inclusive, so a cursor just past a paragraph's last character counts as
        // inside it: with a paragraph at 0..4, offset 5 returns 0..4.
        return ranges.firstOrNull { it.last + 1 == offset }
    }

    /** Article-wide index of the paragraph at `blockOffset` in the edited block, or null if unknown. */
    private fun paragraphIndexOfEditedText(blockText: String, blockOffset: Int): Int? {
        val within = ParagraphSplitter.indexAtOffset(blockText, blockOffset)
        // A negative index means the offset lies in no paragraph of the block.
        if (within < 0) return null
        return editBlockStartParagraphCount()?.plus(within)
    }

    /** Number of paragraphs of the base content that end before the edited block starts. */
    private fun editBlockStartParagraphCount(): Int? {
        if (editTargetCharRange.isEmpty()) return null
        return ParagraphSplitter.split(getEditingBaseContent())
            .count { it.rawEnd <= editTargetCharRange.first }
    }

    /** Find the original text from the start of the first paragraph to the end of the second, with only whitespace between them. */
    private fun findMergeSpan(content: String, firstText: String, secondText: String): String? {
        var searchFrom = 0
        while (true) {
            // Each occurrence of firstText is tried in turn, and the loop ends once indexOf finds
            // none. For "A\n\nB" with "A" and "B", the gap "\n\n" is blank, so "A\n\nB" is
            // returned.
            val startIdx = content.indexOf(firstText, searchFrom)
            if (startIdx < 0) return null
            val afterFirst = startIdx + firstText.length
            val secondStart = content.indexOf(secondText, afterFirst)
            if (secondStart >= 0) {
                val between = content.substring(afterFirst, secondStart)
                if (between.isBlank()) {
                    return content.substring(startIdx, secondStart + secondText.length)
                }
            }
            // Advancing by one also finds overlapping occurrences of firstText.
            searchFrom = startIdx + 1
        }
    }

    /** Clears the saved paragraph highlight. */
    fun clearSavedParagraphHighlight() {
        // Setters run only when a value is set, avoiding state writes that change nothing.
        if (getSavedParagraphHighlightText().isNotEmpty()) setSavedParagraphHighlightText("")
        if (getSavedParagraphHighlightIndex() != null) setSavedParagraphHighlightIndex(null)
    }

    /**
     * Highlight targets: find all indices of paragraphs touched by the edited text in the current
     * content. The preferred index is used when the edited text starts at that paragraph;
     * otherwise the first paragraph at whose start the edited text begins is used. All paragraphs
     * overlapping the edited text from there are returned; without a match the set is empty.
     */
    private fun locateSavedParagraphIndices(
        content: String,
        editedText: String,
        preferredIndex: Int?,
    ): Set<Int> {
        if (editedText.isBlank()) return emptySet()
        val ranges = ParagraphSplitter.split(content)
        val start = preferredIndex?.takeIf { it in ranges.indices && content.startsWith(editedText, ranges[it].rawStart) }
            ?: ranges.indices.firstOrNull { content.startsWith(editedText, ranges[it].rawStart) }
            ?: return emptySet()
        val editedStart = ranges[start].rawStart
        val editedEnd = editedStart + editedText.length
        return ranges.indices
            .filter { idx ->
                val r = ranges[idx]
                // Half-open overlap test: edited text starting at 10 with length 15 covers [10,
                // 25), so a paragraph starting at 25 is excluded.
                r.rawStart < editedEnd && r.rawEnd > editedStart
            }
            .toSet()
    }

    /** Whether the edit-mode cursor sits in the blank gap between paragraphs. */
    fun isEditorCursorInParagraphGap(): Boolean {
        if (!isParagraphEditActive()) return false
        val v = getEditParagraphValue()
        if (v.text.isBlank()) return false
        return paragraphRangeAt(v.text, v.selection.start.coerceIn(0, v.text.length)) == null
    }

    /**
     * Edit-mode center `+`: contextual insertion. Inside a paragraph it hands over to the
     * "insert text" flow; in the blank gap between paragraphs it opens the "insert paragraph"
     * picker. Does nothing outside edit mode.
     */
    fun onEditorInsertPlusClick() {
        if (!isParagraphEditActive()) return
        val value = getEditParagraphValue()
        val text = value.text
        val cursor = value.selection.start.coerceIn(0, text.length)
        if (paragraphRangeAt(text, cursor) != null) {
            showInsertText()
            return
        }
        // gap: the insertion position is the number of block paragraphs before the cursor.
        val ranges = computeParagraphCharRanges(text).filterNotNull()
        // prev is the last paragraph ending before the cursor. With ranges 0..4 and 7..9 and the
        // cursor at 6, prev is 0..4 and insertAt is 1; if no paragraph precedes the cursor,
        // insertAt is 0.
        val prev = ranges.lastOrNull { it.last < cursor }
        val insertAt = prev?.let { ranges.indexOf(it) + 1 } ?: 0
        // Article-wide index of the paragraph before the cursor: paragraphs before the block plus its index in the block.
        val targetIndex = prev?.let { editBlockStartParagraphCount()?.plus(ranges.indexOf(prev)) }
        val paragraphs = ranges.map { text.substring(it.first, it.last + 1) }
        showInsertParagraph(
            insertAt = insertAt,
            paragraphText = prev?.let { text.substring(it.first, it.last + 1) }.orEmpty(),
            paragraphs = paragraphs,
            targetIndex = targetIndex,
        )
    }

    /** Edit-mode "Insert Text": Take the current paragraphs as context and insert at the cursor position. */
    fun showInsertText() {
        if (!isParagraphEditActive()) return
        val value = getEditParagraphValue()
        val text = value.text
        val cursor = value.selection.start.coerceIn(0, text.length)
        val range = paragraphRangeAt(text, cursor) ?: return
        val paragraphText = text.substring(range.first, range.last + 1)
        // The offset is relative to the paragraph and may equal its length: the cursor at 10 in
        // 7..9 gives 3.
        val localOffset = (cursor - range.first)
        openInsertTextDialog(
            paragraphText = paragraphText,
            cursorOffset = localOffset,
            fromRetry = false,
            targetIndex = paragraphIndexOfEditedText(text, cursor),
        )
    }

    /** Edit-mode "Generate Text": Take the current paragraph and the selected text range, replacing it. */
    fun showRegenerateText() {
        if (!isParagraphEditActive()) return
        val selection = getEditParagraphValue().selection
        if (selection.collapsed) return
        val text = getEditParagraphValue().text
        val s = minOf(selection.start, selection.end).coerceIn(0, text.length)
        // e is kept no smaller than s, so the range below is never inverted.
        val e = maxOf(selection.start, selection.end).coerceIn(s, text.length)
        val range = paragraphRangeAt(text, s) ?: return
        val rangeStart = s - range.first
        // A selection that runs past the paragraph is cut at its end: with a paragraph at 7..9 and
        // a selection of 8..15, the range is 1 to 3.
        val rangeEnd = (minOf(e, range.last + 1)) - range.first
        // This is empty when the selection starts just past the paragraph's end, which
        // paragraphRangeAt still matches.
        if (rangeEnd <= rangeStart) return
        val paragraphText = text.substring(range.first, range.last + 1)
        openRegenerateTextDialog(
            paragraphText = paragraphText,
            rangeStart = rangeStart,
            rangeEnd = rangeEnd,
            fromRetry = false,
            targetIndex = paragraphIndexOfEditedText(text, s),
        )
    }

    /**
     * Retries a failed text generation: reopens the insert-text (op type 3) or regenerate-text
     * (op type 4) dialog with the stored anchor; other op types are ignored.
     */
    fun retryTextGenerate() {
        // A retry happens only when no apply, discard, animation or edit session is in progress.
        if (!getHasPendingParagraph()) return
        if (getPendingOpType() != 3 && getPendingOpType() != 4) return
        if (isApplyingParagraph()) return
        if (isDiscardingParagraph()) return
        if (getParagraphAnimPhase() != ParagraphAnimPhase.Idle) return
        if (isParagraphEditActive()) return
        if (getPendingOpType() == 3) {
            // Without a stored anchor nothing is reopened.
            val offset = pendingTextOffset ?: return
            openInsertTextDialog(
                paragraphText = getPendingOldContent(),
                cursorOffset = offset,
                fromRetry = true,
                targetIndex = getPendingParagraphIndex(),
            )
        } else {
            val start = pendingTextRangeStart ?: return
            val end = pendingTextRangeEnd ?: return
            openRegenerateTextDialog(
                paragraphText = getPendingOldContent(),
                rangeStart = start,
                rangeEnd = end,
                fromRetry = true,
                targetIndex = getPendingParagraphIndex(),
            )
        }
    }
}
