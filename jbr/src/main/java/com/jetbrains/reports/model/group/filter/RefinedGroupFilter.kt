package com.jetbrains.reports.model.group.filter

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * One value of a filter type in `refinedGroupFilters`, with the number of reports holding it
 * (absent for values added one report at a time).
 */
data class RefinedGroupFilter(
    val type: RefinedGroupFilterType,
    val value: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val count: Int? = null,
)
