/*
 * Outcome of a refined-group update: success flag, error text when set.
 */
package com.jetbrains.entity.response

data class UpdateUserDefinedGroupResponseV3(
    val success: Boolean,
    val error: String?,
)
