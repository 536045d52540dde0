package com.jetbrains.entity.request

/**
 * Replaces refined group [groupKey] with one built from these values.
 */
data class UpdateUserDefinedGroupRequestV3(
    val groupKey: String,
    val searchQuery: String,
    val title: String? = null,
    val comment: String? = null,
    val youtrackId: String? = null,
)
