package com.jetbrains.reports.model.search

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Page [number] (from 0) of the saved results of search task [searchTaskKey]; its reports hang on
 * `pageToFeatures` edges.
 */
data class SavedSearchPage(
    val searchTaskKey: String,
    val number: Int,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
)
