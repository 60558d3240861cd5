/*
 * Checks for a saved diagnosis report for the article. If one exists, it is shown with its saved
 * time. Otherwise the report state is reset and the confirmation dialog opens.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.DiagnoseReportRepository

/**
 * 打开诊断：命中已保存的报告时直接展示报告，否则展示诊断确认弹窗。
 */
internal suspend fun ArticleDetailViewModel.openDiagnoseDialog(current: GeneratedArticle) {
    val persisted = DiagnoseReportRepository.get(current.id)
    // 异步返回后再次确认当前文章未切换，避免把上一篇的报告写到新打开的文章上
    if (article?.id != current.id) return
    if (persisted != null) {
        diagnoseReport = persisted.report
        diagnoseReportTime = persisted.updatedAt
        diagnoseReportFocusAdvice = null
        showDiagnoseReport = true
    } else {
        // 没有已保存的报告，展示诊断确认弹窗
        diagnoseReport = null
        // A time of 0L goes with a null report to mean there is no report.
        diagnoseReportTime = 0L
        diagnoseReportFocusAdvice = null
        showDiagnoseDialog = true
    }
}
