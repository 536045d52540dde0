package com.jetbrains.entity.request

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A bookmark of cluster [clusterId] (its key) by user [userId], as stored in `clusterBookmarks`.
 */
data class BookmarkCreationRequest(
    val clusterId: String,
    val userId: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
