package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The short form of a refined group (UserReportsGroupV2.toV1) that group creation answers with.
 */
data class UserReportsGroup(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String?,
    val title: String,
    val createdBy: String,
    val dateCreate: Long,
    val comment: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val youtrackIssue: String?,
    val status: Int,
    val reportsCount: Int,
    val sinceVersion: String,
    val untilVersion: String,
    val originalQuery: String,
)
