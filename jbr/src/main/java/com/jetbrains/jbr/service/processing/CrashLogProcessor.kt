/*
 * Turns one crash report context into a ProcessedReport. It picks the crash log text, sending
 * Windows logs to a symbolication server over HTTP first, and parses that text with HsErrLog. It
 * then copies the parsed artifacts into a ProcessedReportBuilder: features, a summary, thread
 * names, frame nodes and events, plus an optional macOS process crash. processReport is the only
 * public entry point; the private helpers log and return null on failure. A shared Kotlin-aware
 * ObjectMapper and the symbolication URI are fixed once per process on the object.
 */
package com.jetbrains.jbr.service.processing

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.jetbrains.hserr.miner.HsErrLog
import com.jetbrains.hserr.miner.artifact.EventsArtifact
import com.jetbrains.hserr.miner.artifact.ExecutiveSummaryArtifact
import com.jetbrains.hserr.miner.artifact.FeatureVectorArtifact
import com.jetbrains.hserr.miner.artifact.ThreadInfoArtifact
import com.jetbrains.hserr.miner.artifact.ThreadsArtifact
import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.service.processing.data.IntellijJbrDependency
import com.jetbrains.jbr.service.processing.data.ProcessedReport
import com.jetbrains.jbr.service.processing.data.ProcessedReportBuilder
import com.jetbrains.jbr.service.processing.data.ReportContext
import com.jetbrains.jbr.service.processing.model.IPSMetadata
import com.jetbrains.jbr.service.processing.model.MacOSCrashReport
import com.jetbrains.jbr.service.processing.model.SymbolicatorResult
import com.jetbrains.reports.model.report.Event
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.FrameNode
import com.jetbrains.reports.model.report.LogSummary
import com.jetbrains.reports.model.report.Threads
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Locale
import org.apache.logging.log4j.LogManager

object CrashLogProcessor {
    private val logger = LogManager.getLogger(CrashLogProcessor::class.java)
    private val mapper = ObjectMapper().registerKotlinModule()
    // SYMBOLICATION_URL overrides the symbolication server's address.
    private val SYM_URL = URI(System.getenv("SYMBOLICATION_URL") ?: "http://crash-symbolizer.example/log")

    /**
     * Posts the raw log as text/plain to SYM_URL, with a new client per call and redirects
     * disabled. Only a 200 response whose JSON has a non-null text field yields a string. Every
     * other outcome returns null after logging with the reportId: any other status, a null text
     * with its error field, or any exception from sending or deserializing.
     */
    private fun getProcessedCrashLogText(reportId: String, crashLogText: String): String? {
        val processRequest = HttpRequest.newBuilder()
            .uri(SYM_URL)
            .header("Content-Type", "text/plain")
            .POST(HttpRequest.BodyPublishers.ofString(crashLogText))
            .build()
        return try {
            val response = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .build()
                .send(processRequest, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                val res = mapper.readValue(response.body(), SymbolicatorResult::class.java)
                if (res.text != null) {
                    res.text
                } else {
                    logger.error("Got processing error: ${res.error} for reportId: $reportId")
                    null
                }
            } else {
                logger.error("Got response status: ${response.statusCode()} for reportId: $reportId")
                null
            }
        } catch (e: Exception) {
            logger.error("Unable to sym, reportId: $reportId", e)
            null
        }
    }

    /**
     * Returns null when the context has no crash bytes, or when Windows symbolication fails.
     * Otherwise it returns the bytes decoded with Kotlin's default UTF-8.
     */
    private fun getCrashLogTextForProcessing(ctx: ReportContext): String? {
        val crashBytes = ctx.crashLog ?: return null

        // scrambled crash logs are used as they are, without symbolication
        if (ctx.scrambledCrash) {
            return String(crashBytes)
        }

        // if os is windows then we need to get processed version
        val os = ctx.eaReport.properties["OS"] as String?
        if (os != null && os.lowercase(Locale.ROOT).contains("windows")) {
            // The Windows check is a case-insensitive substring match on the OS property, so
            // "Windows 10" matches. A failed symbolication gives null rather than falling back to
            // the raw text, so the caller proceeds as if no crash log existed.
            return getProcessedCrashLogText(ctx.eaReport.id.toString(), String(crashBytes))
        }
        return String(crashBytes)
    }

    fun processReport(ctx: ReportContext, intellijJbrDependencies: List<IntellijJbrDependency>): ProcessedReport? {
        // The storage key is set only when a crash log exists, so the report built below carries
        // null for log-less reports.
        val crashLogKey = if (ctx.crashLog != null) "crash-${ctx.eaReport.id}.txt" else {
            logger.info("No crash log for id: ${ctx.eaReport.id}")
            null
        }
        val isFullLogAvailable = ctx.crashLog != null
        val isJbrErrAvailable = ctx.jbrErr != null
        val isProcessCrashAvailable = ctx.processCrash != null
        val report = ctx.eaReport.toReport(crashLogKey)
        val processedReportBuilder = ProcessedReportBuilder()
        processedReportBuilder.setReport(report)

        val crashLogText = getCrashLogTextForProcessing(ctx)

        // Null here can also come from a failed Windows symbolication, so a report with only a
        // crash log is dropped in that case.
        if (crashLogText == null && !isProcessCrashAvailable && !isJbrErrAvailable) {
            // no files
            return null
        }

        // When only jbrErr or processCrash is present, HsErrLog still receives an empty string.
        // Processing continues only if that parse succeeds and still yields the feature and
        // summary artifacts.
        val crashLogTextToProcess = crashLogText ?: ""

        logger.info("Processing crash log")
        val crashLog = getCrashLog(ctx.eaReport.id.toString(), crashLogTextToProcess) ?: let {
            logger.error("Unable to get crash log for ${ctx.eaReport.id}")
            return null
        }
        val extractedFeatures =
            crashLog.getArtifact(FeatureVectorArtifact::class) ?: let {
                logger.error("Unable to retrieve vector artifact, reportId: ${ctx.eaReport.id}")
                return null
            }

        // Takes the first dependency whose build number equals report.version and whose product
        // name equals report.product. With no match the bundled runtime build is recorded as
        // "N/A".
        val intellijJbrDependency =
            intellijJbrDependencies.find { it.buildNumber == report.version && it.productName == report.product }
        val bundledJbrBuildNumber = intellijJbrDependency?.runtimeBuild ?: "N/A"

        // A null return from setFeatures is treated as failure and ends the whole report.
        if (processedReportBuilder.setFeatures(
                Features.fromFeatureVector(
                    extractedFeatures.features, ctx.eaReport.id.toString(),
                    ctx.eaReport.dateMs,
                    isFullLogAvailable, isJbrErrAvailable, isProcessCrashAvailable,
                    report.product, report.version, bundledJbrBuildNumber
                )
            ) == null) {
            logger.error("Unable to retrieve vector artifact, reportId: ${ctx.eaReport.id}")
            return null
        }

        // A missing summary artifact aborts the report.
        crashLog.getArtifact(ExecutiveSummaryArtifact::class)
            ?.let {
                processedReportBuilder.setLogSummary(
                    LogSummary(
                        ctx.eaReport.id.toString(),
                        it.comment,
                        it.attentionScore
                    )
                )
            }
            ?: run {
                logger.error("Unable to retrieve summary artifact, reportId: ${ctx.eaReport.id}")
                return null
            }

        // Threads, frame nodes and events are optional: a missing artifact just leaves that
        // builder field unset.
        crashLog
            .getArtifact(ThreadsArtifact::class)
            ?.let {
                processedReportBuilder
                    .setThreads(
                        Threads(ctx.eaReport.id.toString(), it.names)
                    )
            }

        crashLog
            .getArtifact(ThreadInfoArtifact::class)
            ?.let {
                val stackTrace = it.stack.frames
                val frameNodes = mutableMapOf<Int, FrameNode>() // probably worth to use SortedMap
                // Frames are keyed in reverse order, so the outermost frame gets 0. With three
                // frames, frame index 0 is stored under key 2 and index 2 under key 0, and each
                // node is tagged with the report key.
                stackTrace.forEachIndexed { i, frame ->
                    val node =
                        FrameNode(
                            frame.kind, frame.function, frame.functionOffset,
                            frame.module, frame.moduleOffset, frame.compiledBy, stackTrace.lastIndex - i
                        )
                            .addReport(report._key)
                    frameNodes[stackTrace.lastIndex - i] = node
                }
                // toMap hands the builder a read-only copy instead of the mutable map used during
                // filling.
                processedReportBuilder.setFrameNodes(frameNodes.toMap())
            }


        crashLog
            .getArtifact(EventsArtifact::class)
            ?.let {
                // Each JVM event from the parsed log is converted one-to-one, keeping its order.
                processedReportBuilder
                    .setEvents(
                        it.events.map { v -> Event.fromJVMEvent(v) }
                    )
            }

        ctx.processCrash
            ?.let {
                // Splits at the first line break of any style, with a limit of two parts. The
                // first line is read as IPS metadata JSON and the rest as the crash report JSON.
                // For example, "{meta}\r\n{body...}" gives exactly two parts.
                val parts = String(it).splitToSequence("\r\n", "\n", "\r", limit = 2).toList()
                if (parts.size != 2) {
                    logger.error("MacOS Process crash has wrong format, reportId: ${ctx.eaReport.id}")
                    // A process crash with no line break is skipped with an error log, but the
                    // report is still built without macOS data.
                    return@let
                }
                // No try block surrounds these readValue calls, so a JSON parse exception here
                // leaves processReport instead of producing null.
                val crashReportMetadata = Utils.jsonMapper.readValue(parts[0], IPSMetadata::class.java)
                // Both macOS records take the report id as their key, linking them to the same
                // report.
                crashReportMetadata._key = ctx.eaReport.id.toString()
                val crashReport = Utils.jsonMapper.readValue(parts[1], MacOSCrashReport::class.java)
                val crashReportConverted = MacOSProcessCrashTranslation.translateCrash(crashReport)
                crashReportConverted._key = ctx.eaReport.id.toString()

                processedReportBuilder.setIPSMetadata(crashReportMetadata)
                processedReportBuilder.setMacOsCrashReportSummary(crashReportConverted)
            }

        return processedReportBuilder.build()
    }

    /**
     * Catching Throwable after Exception also turns Errors thrown while parsing into a logged
     * null, so one malformed log cannot escape this helper.
     */
    private fun getCrashLog(reportId: String, crashLogText: String): HsErrLog? {
        return try {
            HsErrLog(
                text = crashLogText,
                asTesting = false,
                allowedNaN = false
            )
        } catch (e: Exception) {
            logger.error("Unable to process crash log for report $reportId", e)
            return null
        } catch (e: Throwable) {
            logger.error("Unable to process crash log for report $reportId", e)
            return null
        }
    }
}
