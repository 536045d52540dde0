/*
 * Outcome of linking an issue to groupId; error set on failure.
 */
package com.jetbrains.entity.response

data class CreateYoutrackResponse(
    val groupId: String,
    val success: Boolean,
    val error: String?,
)
