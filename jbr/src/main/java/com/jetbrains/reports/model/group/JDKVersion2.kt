package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A runtime version with the number of its clusters that still hold unprocessed reports
 * (`unprocessedClusters`, set by VersionsService.updateUnprocessedCounters; 0 until then).
 */
data class JDKVersion2(
    val major: Int,
    val buildMajor: Int,
    val buildMinor: Int,
    @get:JsonProperty("isJBR") val isJBR: Boolean,
    val unprocessedClusters: Int = 0,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
)
