/*
 * Imports crash reports exported as JSON files into the database and into file storage.
 * processOnFileSystem lists report ids from the working directory and skips those already stored.
 * For each new id it loads a context through ExceptionAnalyzerService and turns it into a
 * processed report with CrashLogProcessor. It then writes the report, features, log summary,
 * threads and events, builds the frame path, uploads logs and attachments, and passes the features
 * to the grouping and filter services. All stores and services are created once in the constructor
 * over the same ArangoDatabase and reused for every report.
 */
package com.jetbrains.jbr.service.processing

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.config.EAConfig
import com.jetbrains.jbr.config.StorageConfig
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.EventsStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.jbr.database.store.LogSummaryStore
import com.jetbrains.jbr.database.store.MacOSReportsStore
import com.jetbrains.jbr.database.store.ProductVersionsStore
import com.jetbrains.jbr.database.store.ReportsStore
import com.jetbrains.jbr.database.store.ThreadsStore
import com.jetbrains.jbr.service.ea.ExceptionAnalyzerService
import com.jetbrains.jbr.service.groups.RefinedGroupFilterService
import com.jetbrains.jbr.service.groups.ReportGroupsUpdateService
import com.jetbrains.jbr.service.storage.S3StorageService
import com.jetbrains.jbr.service.versions.VersionsService
import com.jetbrains.reports.model.report.FrameNode
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class IssueProcessor(db: ArangoDatabase, eaConfig: EAConfig, storageConfig: StorageConfig) {

    private val threadsStore = ThreadsStore(db)
    private val reportsStore = ReportsStore(db)
    private val summaryStore = LogSummaryStore(db)
    private val featuresStore = FeaturesStore(db)
    private val framesStore = FrameStore(db)
    private val macOSReportsStore = MacOSReportsStore(db)
    private val productVersionsStore = ProductVersionsStore(db)
    private val eventsStore = EventsStore(db)
    private val frameStorageService = FrameStorageService(framesStore)
    private val fileStorageService = S3StorageService(storageConfig)
    private val eaService = ExceptionAnalyzerService(reportsStore, eaConfig)
    private val jbrErrProcessor = JbrErrProcessor(db)
    private val versionsService = VersionsService(db)
    private val clusterStore = ClusterStore(db)
    private val reportGroupsService = ReportGroupsUpdateService(db, versionsService, clusterStore)
    private val refinedGroupFilterService = RefinedGroupFilterService(db)

    /**
     * Loaded once at construction, so dependency changes made later are seen only by a newly built
     * IssueProcessor.
     */
    private val intellijJbrDependencies = productVersionsStore.getIntellijJbrDependencies()

    fun processOnFileSystem(): List<String> {
        // JBR_REPORTS_DIR overrides the directory of the exported reports.
        val workDir = Paths.get(System.getenv("JBR_REPORTS_DIR") ?: "/home/ec2-user/data/diogen-db/jbr/Reports")
        // Subdirectories are walked too; names ending in json, except _metadata.json, become ids,
        // so 123.json gives 123, and use closes the walk stream.
        val reportIds = Files.walk(workDir).use { walk -> walk.filter{ Files.isRegularFile(it) && it.name.endsWith("json") && it.name != "_metadata.json"}.map { it.nameWithoutExtension }.toList() }
        logger.info("Found reports on FS: " + reportIds.size)
        // Only ids without a stored report go on, so a rerun skips reports that were already
        // imported.
        val existingReportKeys = reportsStore.filterExistingReportsKeys(reportIds).toSet()
        val newReportIds = reportIds.filter{!existingReportKeys.contains(it)}
        logger.info("Reports to process: " + newReportIds.size)

        for (reportId in newReportIds) {
            val ctx = eaService.getReportFromFs(workDir, reportId)
            // A null context, or a null processed report (the inner let then yields null), falls
            // through to the elvis below and logs the id as not processed.
            ctx?.let {
                val processedReport = CrashLogProcessor.processReport(ctx, intellijJbrDependencies)
                processedReport?.let {
                    val key = processedReport.report._key

                    // These writes run before everything else; if one throws, the rest of this
                    // report is skipped, writes made before the failure stay, and the id is still
                    // returned.
                    try {
                        reportsStore.saveReport(processedReport.report)
                        featuresStore.saveFeaturesV3(processedReport.features)
                        summaryStore.saveLogSummary(processedReport.logSummary)
                        processedReport.threads?.let {
                            threadsStore.storeThreadsForReport(key, processedReport.threads)
                        }
                        processedReport.events?.let {
                            eventsStore.storeEventsForReport(key, processedReport.events)
                        }
                    } catch (e: Exception) {
                        logger.error("Unable to store report to database, " + processedReport.report._key, e)
                        // Returns Unit from the inner let, so the elvis below does not log this
                        // report a second time.
                        return@let
                    }

                    // A fresh root per report means the tree that gets saved holds only this
                    // report's frame path.
                    val rootNode = FrameNode('r', "r", 0, "r", 0, "r", 0)
                    frameStorageService.calculateAndSaveFrames(rootNode, processedReport.frameNodes, processedReport.report._key)

                    ctx.crashLog?.let {
                        // The crash log is stored under the exception analyzer report id, while
                        // the other uploads use the report key.
                        fileStorageService.uploadLogToS3(ctx.eaReport.id.toString(), it)
                    }
                    ctx.jbrErr?.let {
                        fileStorageService.uploadJbrErr(processedReport.report._key, ctx.jbrErr)
                        jbrErrProcessor.processJbrErr(ctx.jbrErr, processedReport.report._key)
                    }
                    ctx.processCrash?.let {
                        fileStorageService.uploadProcessCrashLog(processedReport.report._key, ctx.processCrash)
                        // macOS metadata failures are logged without stopping the report;
                        // exceptions from uploads, the frame step or the group services are not
                        // caught here and leave processOnFileSystem.
                        try {
                            processedReport.macOSIpsMetadata?.let {
                                macOSReportsStore.saveMetadata(it)
                            }
                            processedReport.macOSCrashReportSummary?.let {
                                macOSReportsStore.saveSummary(it)
                            }
                        } catch (e: Exception) {
                            logger.error("Unable to store macOS report to db, " + processedReport.report._key, e)
                        }
                    }

                    fileStorageService.uploadAdditionalFiles(ctx.attachments)
                    reportGroupsService.processFeature(processedReport.features)
                    refinedGroupFilterService.addFiltersForReport(processedReport.features)

                    logger.info("Processing finished for $reportId")
                }

            } ?: logger.error("Unable to process $reportId")
        }
        // Returns every id that was attempted, including ids that failed to load or store.
        return newReportIds
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(IssueProcessor::class.java)
    }
}
