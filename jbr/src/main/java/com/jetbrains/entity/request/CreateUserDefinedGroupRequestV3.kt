package com.jetbrains.entity.request

/**
 * A new refined group: the DSL [searchQuery] selecting its reports, and optional title, comment
 * and issue id.
 */
data class CreateUserDefinedGroupRequestV3(
    val searchQuery: String,
    val title: String? = null,
    val comment: String? = null,
    val youtrackId: String? = null,
)
