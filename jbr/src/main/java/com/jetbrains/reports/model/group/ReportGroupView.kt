package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonUnwrapped

/**
 * A cluster as listed to a user: the group's fields and whether this user has not read it yet.
 */
data class ReportGroupView(
    @get:JsonUnwrapped
    val group: ReportsGroup,
    val unread: Boolean,
) {
    companion object {
        fun fromReportsGroup(group: ReportsGroup, unread: Boolean) = ReportGroupView(group, unread)
    }
}
