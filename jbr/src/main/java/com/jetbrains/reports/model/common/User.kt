package com.jetbrains.reports.model.common

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A user of the service (`users`), keyed by the user id.
 */
data class User(
    val username: String,
    val name: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
)
