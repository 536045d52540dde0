package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A read mark in `readReportGroups`: user [userId] has read the cluster [groupId]
 * ("reportGroups/<key>").
 */
data class ReportGroupReadStatus(
    val groupId: String,
    val userId: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
