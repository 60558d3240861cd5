package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse

/*
 * 诊断报告记录，包含诊断结果和时间戳
 */
data class DiagnoseReportRecord(
    val report: DiagnoseResponse,
    val updatedAt: Long
)
