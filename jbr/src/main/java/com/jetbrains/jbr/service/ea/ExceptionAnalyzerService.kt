/*
 * Fetches crash issues and reports from an exception analyzer server and turns report files saved
 * in a work directory into processing contexts. fetchAssignedIssues collects issues for every
 * configured assignee, keeps those of one project and puts the most recently updated first.
 * filterNewReports then takes one issue's reports and drops those older than a cutoff or already
 * in the reports store. getReportFromFs reads a report's JSON plus its attachment files, each
 * stored as "<id>-<attachment name>". Failures are logged and become empty lists or null instead
 * of exceptions.
 */
package com.jetbrains.jbr.service.ea

import com.intellij.sisyphus.api.Issue
import com.intellij.sisyphus.api.Issues
import com.intellij.sisyphus.api.IssuesService
import com.intellij.sisyphus.api.Report
import com.intellij.sisyphus.api.Reports
import com.intellij.sisyphus.api.ReportsService
import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.config.EAConfig
import com.jetbrains.jbr.database.store.ReportsStore
import com.jetbrains.jbr.service.processing.data.FileAttachment
import com.jetbrains.jbr.service.processing.data.ReportContext
import com.jetbrains.reports.model.ea.DiogenReport
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import org.apache.logging.log4j.LogManager

@Suppress("SpellCheckingInspection")
class ExceptionAnalyzerService(private val reportsStore: ReportsStore, private val config: EAConfig) {

  /**
   * One client built from the configured server URL and token serves every remote call in this
   * class.
   */
  private val analyzer = ExceptionAnalyzer(config.serverUrl, config.apiToken)

  fun fetchAssignedIssues(): List<Issue> {
    val allIssues = mutableListOf<Issue>()
    // Each assignee is queried on its own, so a failure for one is logged and the others still add
    // their issues.
    for (assignee in config.assignees) {
      logger.trace("Fetch issue for assignee $assignee")
      try {
        val issuesResponse = analyzer.call(IssuesService.ASSIGNED, Issues.AssignedIssuesRequest
          .newBuilder()
          .setAssigneeId(assignee)
          .setFixed(true)
          .build()
        )

        val issuesList = issuesResponse.issuesList
        // Used only for the trace log: issues with 3 and 5 reports log 8.
        val reportsCount = issuesList.fold(0) { acc, i -> acc + i.reportsCount }
        logger.trace("Assignee $assignee. Got issues: ${issuesList.size}. Reports: $reportsCount")
        allIssues.addAll(issuesList)
      }
      catch (e: Exception) {
        logger.error("Unable to get issues for assignee: $assignee", e)
      }
    }

    // Filtering and sorting run after all assignees are merged, so the order is by update time
    // across all of them.
    return allIssues
      .filter { it.projectName == PROJECT_NAME }
      .sortedByDescending { it.updateTimestamp }
  }

  fun filterNewReports(issueId: Int): List<Report> {
    try {
      val reportsResponse = analyzer.call(IssuesService.REPORTS, Issues.IssueReportsRequest.newBuilder()
        .setIssueId(issueId)
        .build(), setOf(), true)

      val reportsList = reportsResponse.reportsList
      // A report dated exactly at the cutoff is kept.
      val actualReports = reportsList.filter { it.date >= MIN_REPORT_TIMESTAMP }
      // Only recent report ids are sent to the store, as strings, and the answer becomes a set for
      // fast lookup below.
      val existingReportKeys = reportsStore
        .filterExistingReportsKeys(actualReports.map { it.id.toString() })
        .toSet()
      val reports = actualReports
        .filter { !existingReportKeys.contains(it.id.toString()) }
      logger.trace("Issue $issueId has ${reports.size} new reports. Actual reports: ${actualReports.size}. All: ${reportsResponse.reportsList.size}")
      return reports
    }
    catch (e: Exception) {
      logger.error("Unable to get issue $issueId", e)
      return emptyList()
    }
  }

  fun getReportFromFs(workDir: Path, id: String): ReportContext? {
    try {
      val path = workDir.resolve("$id.json")
      val reportContent = path.readText()
      val report = Utils.jsonMapper.readValue(reportContent, DiogenReport::class.java)
      logger.trace("Use report files for report: ${report.id}")
      val otherAttachments = mutableListOf<FileAttachment>()
      var crashAttachment: ByteArray? = null
      var jbrErrAttachment: ByteArray? = null
      var processCrashAttachment: ByteArray? = null
      // Both crash log kinds fill crashAttachment; this flag records that the scrambled one was
      // found on disk. For attachments [scrambled_crash.txt, crash.txt] with both files present
      // the scrambled bytes are kept; in the reverse order the plain bytes are read first and then
      // overwritten.
      var scrambledCrashDownloaded = false
      for (attachment in report.attachments) {
        when (attachment) {
          FATAL_LOG_ATTACHMENT_NAME -> {
            // A scrambled crash log, once found, takes precedence over the plain one
            if (scrambledCrashDownloaded) {
              continue
            }

            val p = workDir.resolve("$id-$FATAL_LOG_ATTACHMENT_NAME")
            // A listed attachment whose file is missing is skipped, leaving its field null.
            if (Files.exists(p)) {
              crashAttachment = Files.readAllBytes(p)
            }
          }
          SCRAMBLED_FATAL_LOG_ATTACHMENT_NAME -> {
            val p = workDir.resolve("$id-$SCRAMBLED_FATAL_LOG_ATTACHMENT_NAME")
            if (Files.exists(p)) {
              crashAttachment = Files.readAllBytes(p)
              scrambledCrashDownloaded = true
            }
          }
          JBR_ERR_ATTACHMENT_NAME -> {
            val p = workDir.resolve("$id-$JBR_ERR_ATTACHMENT_NAME")
            if (Files.exists(p)) {
              jbrErrAttachment = Files.readAllBytes(p)
            }
          }
          PROCESS_CRASH_ATTACHMENT_NAME -> {
            val p = workDir.resolve("$id-$PROCESS_CRASH_ATTACHMENT_NAME")
            if (Files.exists(p)) {
              processCrashAttachment = Files.readAllBytes(p)
            }
          }
          else -> {
            // Attachments with any other name are collected in listing order, tagged with the
            // report id.
            val p = workDir.resolve("$id-$attachment")
            if (Files.exists(p)) {
              otherAttachments.add(FileAttachment(id, attachment, Files.readAllBytes(p)))
            }
          }
        }
      }

      // The scrambled flag goes along so consumers know which crash log crashAttachment holds.
      return ReportContext(report, crashAttachment, scrambledCrashDownloaded, jbrErrAttachment, processCrashAttachment, otherAttachments)
    }
    catch (e: Exception) {
      logger.error("Unable to process: $id", e)
      logger.error(e)
    }
    return null
  }

  private fun downloadAttachment(index: Int, reportId: Int): ByteArray? {
    try {
      val attachmentResponse = analyzer.call(ReportsService.ATTACHMENT, Reports.AttachmentRequest.newBuilder()
        .setReportId(reportId)
        .setIndex(index)
        .build(), setOf(), false)
      return attachmentResponse.attachment.toByteArray()
    }
    catch (e: Exception) {
      logger.error("Cannot download attachment for report $reportId", e)
    }
    return null
  }

  companion object {
    private val logger = LogManager.getLogger(ExceptionAnalyzer::class.java)
    private const val MIN_REPORT_TIMESTAMP = 1672524000000L//2023 and later
    private const val PROJECT_NAME = "JBR"

    /**
     * These names are matched against the report's attachment list and also form the file suffix
     * after "<id>-".
     */
    private const val FATAL_LOG_ATTACHMENT_NAME = "crash.txt"
    private const val SCRAMBLED_FATAL_LOG_ATTACHMENT_NAME = "scrambled_crash.txt"
    private const val JBR_ERR_ATTACHMENT_NAME = "jbr_err.txt"
    private const val PROCESS_CRASH_ATTACHMENT_NAME = "process_crash.txt"
  }
}
