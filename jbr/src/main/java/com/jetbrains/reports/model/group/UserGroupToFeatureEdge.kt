package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Edge from a refined group ("userReportGroups/<key>") to a report ("features/<key>").
 */
data class UserGroupToFeatureEdge(
    val _from: String,
    val _to: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
