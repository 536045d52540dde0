/*
 * Carries a new comment text for the cluster or group keyed groupId.
 */
package com.jetbrains.entity.request

data class CreateCommentRequest(
    val groupId: String,
    val comment: String,
)
