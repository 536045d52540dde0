/*
 * Assembles a ProcessedReport from parts supplied one at a time through chained setters, each of
 * which stores its argument and returns the same builder. The report, features and log summary
 * must be set before build, because reading an unset lateinit property throws
 * UninitializedPropertyAccessException; every other part is optional.
 */
package com.jetbrains.jbr.service.processing.data

import com.jetbrains.jbr.service.processing.model.IPSMetadata
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary
import com.jetbrains.reports.model.ea.Report
import com.jetbrains.reports.model.report.Event
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.FrameNode
import com.jetbrains.reports.model.report.LogSummary
import com.jetbrains.reports.model.report.Threads

class ProcessedReportBuilder {
    /**
     * These three lateinit fields are the required parts and have no default value.
     */
    private lateinit var report: Report
    private lateinit var features: Features
    private lateinit var logSummary: LogSummary
    private var threads: Threads? = null
    /**
     * Defaults to an empty map rather than null because ProcessedReport needs a non-null frame
     * map.
     */
    private var frameNodes: Map<Int, FrameNode> = emptyMap()
    private var macOSCrashReportSummary: MacOSCrashReportSummary? = null
    private var macOSIpsMetadata: IPSMetadata? = null
    private var events: List<Event>? = null

    fun setReport(report: Report): ProcessedReportBuilder {
        this.report = report
        return this
    }

    fun setFeatures(features: Features): ProcessedReportBuilder {
        this.features = features
        return this
    }

    fun setLogSummary(logSummary: LogSummary): ProcessedReportBuilder {
        this.logSummary = logSummary
        return this
    }

    /**
     * The optional setters accept only non-null values, so once a part is set it cannot be cleared
     * back to null.
     */
    fun setThreads(threads: Threads): ProcessedReportBuilder {
        this.threads = threads
        return this
    }

    fun setFrameNodes(frameNodes: Map<Int, FrameNode>): ProcessedReportBuilder {
        this.frameNodes = frameNodes
        return this
    }

    fun setMacOsCrashReportSummary(macOSCrashReportSummary: MacOSCrashReportSummary): ProcessedReportBuilder {
        this.macOSCrashReportSummary = macOSCrashReportSummary
        return this
    }

    fun setIPSMetadata(macOSIpsMetadata: IPSMetadata): ProcessedReportBuilder {
        this.macOSIpsMetadata = macOSIpsMetadata
        return this
    }

    fun setEvents(events: List<Event>): ProcessedReportBuilder {
        this.events = events
        return this
    }

    /**
     * Each call makes a new ProcessedReport that holds the stored objects themselves, so build can
     * run more than once on the same builder.
     */
    fun build(): ProcessedReport {
        return ProcessedReport(
            report = report,
            features = features,
            logSummary = logSummary,
            threads = threads,
            frameNodes = frameNodes,
            macOSCrashReportSummary = macOSCrashReportSummary,
            macOSIpsMetadata = macOSIpsMetadata,
            events = events,
        )
    }
}
