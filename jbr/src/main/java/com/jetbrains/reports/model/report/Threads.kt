package com.jetbrains.reports.model.report

/**
 * Names of the threads a report's crash log lists, in log order.
 */
data class Threads(
    val reportKey: String,
    val names: List<String>,
)
