package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * Edge from a saved search page to a feature (`pageToFeatures`). [processed] is false for a report
 * that was unprocessed when the page was saved, null when the page was saved without statuses.
 */
data class PageEdge(
    val _from: String,
    val _to: String,
    val processed: Boolean?,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()
