package com.ralrazo.aiwriter.ui.screens.user

/**
 * As a data class it gets field-by-field equals, so two snapshots match only when every setting,
 * including paragraphModel, is identical.
 */
private data class SettingsSnapshot(
    val saveSample: Boolean,
    val styleTendency: Int,
    val generationLength: Int,
    val keepOldVersion: Boolean,
    val vibrateOnComplete: Boolean,
    val notifyOnComplete: Boolean,
    val defaultTabRecent: Boolean,
    val enableImportArticle: Boolean,
    val defaultArticleDialogMaximized: Boolean,
    val doubleTapMaximize: Boolean,
    val gestureSwipeInsert: Boolean,
    val gesturePinchMerge: Boolean,
    val shareTitleFirst: Boolean,
    val saveFileAiMark: Boolean,
    val paragraphSubmitStayInDetail: Boolean,
    val paragraphTaskStayInDetail: Boolean,
    val paragraphModel: String
)
