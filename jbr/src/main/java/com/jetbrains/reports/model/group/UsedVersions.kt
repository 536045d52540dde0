package com.jetbrains.reports.model.group

/**
 * The distinct lower and upper version bounds of the refined groups.
 */
data class UsedVersions(
    val sinceVersions: List<JBRVersion>,
    val untilVersions: List<JBRVersion>,
)
