/*
 * Outcome of a title change for groupId; error set on failure.
 */
package com.jetbrains.entity.response

data class CreateTitleResponse(
    val groupId: String,
    val success: Boolean,
    val error: String?,
)
