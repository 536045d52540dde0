/*
 * Immutable record of new report keys for a group, with a timestamp.
 */
package com.jetbrains.jbr.service.groups.model

import java.time.LocalDateTime

data class RefinedGroupUpdate(
    val groupKey: String,
    val timestamp: LocalDateTime,
    val newReports: List<String>,
)
