package com.jetbrains.reports.model.query

import com.jetbrains.reports.model.report.Features

/**
 * Like DocumentQueryResult, plus the keys of all matching reports, not only those of the page.
 */
data class DocumentQueryExtendedResult(
    val count: Int,
    val documents: List<Features>,
    val allFeatureKeys: List<String>,
)
