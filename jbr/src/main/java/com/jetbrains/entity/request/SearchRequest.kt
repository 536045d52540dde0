package com.jetbrains.entity.request

/**
 * A saved-search request; [key], when given, becomes the key of the search task.
 */
data class SearchRequest(
    val query: String,
    val searchInRefinedGroups: Boolean = false,
    val filterProcessedReports: Boolean = false,
    val key: String? = null,
)
