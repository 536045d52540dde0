package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Edge from a refined group ("userReportGroups/<key>") to a runtime version ("versions/<key>").
 */
data class UserGroupToVersionEdge(
    val _from: String,
    val _to: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
