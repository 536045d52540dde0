package com.jetbrains.jbr.service.processing.data

import com.jetbrains.jbr.service.processing.model.IPSMetadata
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary
import com.jetbrains.reports.model.ea.Report
import com.jetbrains.reports.model.report.Event
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.FrameNode
import com.jetbrains.reports.model.report.LogSummary
import com.jetbrains.reports.model.report.Threads

/**
 * The exhaustive report generated from an input report.
 *
 * @property report The source report.
 * @property features The generated features assigned to a source report.
 * @property logSummary The corresponding log summary.
 * @property threads The corresponding threads summary (if present).
 * @property frameNodes A map containing frame information for referenced frames.
 * @property macOSCrashReportSummary The macOS crash report summary (if present).
 * @property macOSIpsMetadata The macOS IPS metadata (if present).
 * @property events The extracted events (if present).
 */
data class ProcessedReport(
    val report: Report,
    val features: Features,
    val logSummary: LogSummary,
    val threads: Threads?,
    val frameNodes: Map<Int, FrameNode>,
    val macOSCrashReportSummary: MacOSCrashReportSummary?,
    val macOSIpsMetadata: IPSMetadata?,
    val events: List<Event>?,
)
