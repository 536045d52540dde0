package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A runtime version of the `versions` collection (written by VersionsService.createVersionIfNotExist).
 */
data class JDKVersion(
    val major: Int,
    val buildMajor: Int,
    val buildMinor: Int,
    @get:JsonProperty("isJBR") val isJBR: Boolean,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
)
