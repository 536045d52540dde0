/*
 * Outcome of a comment change for groupId; error set on failure.
 */
package com.jetbrains.entity.response

data class CreateCommentResponse(
    val groupId: String,
    val success: Boolean,
    val error: String?,
)
