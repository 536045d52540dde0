package com.jetbrains.reports.model.report

/**
 * One report as shown in detail: its features, the miner's summary and its thread names.
 */
data class ReportPresentationExtendedV3(
    val id: String?,
    val reportedAt: Long,
    val predictedProblem: LogSummary?,
    val features: Features,
    val threads: List<String>,
)
