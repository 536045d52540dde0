/*
 * Carries a new title for the refined group keyed groupId.
 */
package com.jetbrains.entity.request

data class CreateTitleRequest(
    val groupId: String,
    val title: String,
)
