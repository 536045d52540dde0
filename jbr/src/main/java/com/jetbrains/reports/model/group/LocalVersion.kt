package com.jetbrains.reports.model.group

/**
 * A runtime version as a report carries it, before it is matched with a stored [JDKVersion].
 */
data class LocalVersion(
    val major: Int,
    val buildMajor: Int,
    val buildMinor: Int,
    val isJBR: Boolean,
)
