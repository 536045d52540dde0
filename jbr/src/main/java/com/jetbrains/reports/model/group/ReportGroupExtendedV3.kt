package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.jetbrains.reports.model.report.Features

/**
 * A cluster with its reports; [excludedReports] holds the keys of the reports that a refined group
 * took out of it.
 */
data class ReportGroupExtendedV3(
    @get:JsonUnwrapped
    val group: ReportsGroup,
    val reports: List<Features>,
    val excludedReports: Set<String>,
) {
    companion object {
        fun fromReportGroup(group: ReportsGroup, reports: List<Features>, excludedReports: Set<String>) =
            ReportGroupExtendedV3(group, reports, excludedReports)
    }
}
