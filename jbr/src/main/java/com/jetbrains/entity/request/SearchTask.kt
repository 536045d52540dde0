package com.jetbrains.entity.request

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A saved search in `searchTask`. [status] goes "queued" → "in-progress" → "partially-ready" →
 * "completed" (or "error"); times are epoch milliseconds, durations milliseconds. [createdBy] is
 * the username of the user who sent it.
 */
data class SearchTask(
    val query: String,
    val searchInRefinedGroups: Boolean,
    val filterProcessedReports: Boolean,
    val createdBy: String,
    val status: String,
    val resultCount: Int,
    val dbExecutionTime: Long,
    val queryCachingTime: Long,
    val createdAt: Long,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val startedAt: Long? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val executedAt: Long? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
