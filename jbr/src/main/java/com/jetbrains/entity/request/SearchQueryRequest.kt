package com.jetbrains.entity.request

/**
 * A direct search: the DSL [query] and an id the answer carries back.
 */
data class SearchQueryRequest(
    val requestId: String,
    val query: String,
)
