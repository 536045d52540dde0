package com.jetbrains.entity.request

import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Features

/**
 * The first page of a saved search, with the refined groups holding its reports and the ids of
 * its reports still unprocessed in their clusters (both empty unless refined groups were searched).
 */
data class SearchResult(
    val task: SearchTask,
    val reports: List<Features>,
    val refinedGroups: List<UserReportsGroupV2>,
    val unprocessedReports: List<String>,
) {
    companion object {
        fun fromTask(
            task: SearchTask,
            reports: List<Features>,
            refinedGroups: List<UserReportsGroupV2>,
            unprocessedReports: List<String>,
        ) = SearchResult(task, reports, refinedGroups, unprocessedReports)
    }
}
