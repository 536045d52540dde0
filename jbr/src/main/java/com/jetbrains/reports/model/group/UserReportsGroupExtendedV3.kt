/*
 * Bundles a refined group with its reports for JSON: @JsonUnwrapped writes the group's own fields
 * at top level beside `reports`, and the factory only calls the constructor.
 */
package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.jetbrains.reports.model.report.Features

/**
 * A refined group with its reports, newest first.
 */
data class UserReportsGroupExtendedV3(
    @get:JsonUnwrapped
    val group: UserReportsGroupV2,
    val reports: List<Features>,
) {
    companion object {
        fun fromUserReportsGroup(group: UserReportsGroupV2, reports: List<Features>) =
            UserReportsGroupExtendedV3(group, reports)
    }
}
