package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Edge from a cluster ("reportGroups/<key>") to a report ("features/<key>"). [excluded] is set
 * while the report belongs to a refined group.
 */
data class GroupToFeatureEdge(
    val _from: String,
    val _to: String,
    val excluded: Boolean,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
