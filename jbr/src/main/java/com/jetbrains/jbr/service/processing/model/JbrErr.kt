/*
 * Stores an exception name and message as a Persistable; _id and _key default to null and are
 * omitted from output while null.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

data class JbrErr(
    val exceptionName: String,
    val exceptionMessage: String,
    @JsonInclude(JsonInclude.Include.NON_NULL) override val _id: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) override val _key: String? = null
) : Persistable()
