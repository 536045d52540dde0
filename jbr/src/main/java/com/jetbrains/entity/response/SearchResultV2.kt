/*
 * Holds a saved search's task next to one page of its reports, the refined groups and
 * still-unprocessed report ids that go with them, and the edges tying those reports to groups, so
 * a caller gets the whole page in one value.
 */
package com.jetbrains.entity.response

import com.jetbrains.entity.request.SearchTask
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Features

/**
 * SearchResult plus the refined-group edges of the page's reports.
 */
data class SearchResultV2(
    val task: SearchTask,
    val reports: List<Features>,
    val refinedGroups: List<UserReportsGroupV2>,
    val unprocessedReports: List<String>,
    val reportToGroupEdges: List<Edge>,
) {
    companion object {
        /**
         * fromTask passes its arguments through unchanged, in constructor order, and adds no
         * defaults or checks.
         */
        fun fromTask(
            task: SearchTask,
            reports: List<Features>,
            refinedGroups: List<UserReportsGroupV2>,
            unprocessedReports: List<String>,
            reportToGroupEdges: List<Edge>,
        ) = SearchResultV2(task, reports, refinedGroups, unprocessedReports, reportToGroupEdges)
    }
}
