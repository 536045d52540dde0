package com.jetbrains.entity.response

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Features

/**
 * One page of a direct search: [size] reports of [count] matching, the limit and offset used and
 * the query time in ms. With refined groups searched it also lists those groups, the report ids
 * still unprocessed in clusters and the report-to-group edges. A failed search has only [error].
 */
data class SearchFeatureExtendedQueryResponse(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val requestId: String?,
    val size: Int,
    val count: Int,
    val limit: Int,
    val offset: Int,
    val queryTime: Long,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val error: String?,
    val reports: List<Features>,
    val refinedGroups: List<UserReportsGroupV2>,
    val unprocessedReports: List<String>,
    val reportToGroupEdges: List<Edge>,
) {
    companion object {
        fun generateError(message: String?) = SearchFeatureExtendedQueryResponse(
            null, 0, 0, 0, 0, 0, message ?: "Unknown error", emptyList(), emptyList(), emptyList(), emptyList()
        )
    }
}
