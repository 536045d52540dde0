package com.jetbrains.entity.response

import com.jetbrains.reports.model.group.UserReportsGroup

/**
 * The created group, or null with the [error] that stopped its creation.
 */
data class CreateUserDefinedGroupResponse(
    val group: UserReportsGroup?,
    val error: String?,
)
