package com.jetbrains.reports.model.query

import com.jetbrains.reports.model.report.Features

/**
 * What a report search query returns: the number of matching reports and one page of them.
 */
data class DocumentQueryResult(
    val count: Int,
    val documents: List<Features>,
)
