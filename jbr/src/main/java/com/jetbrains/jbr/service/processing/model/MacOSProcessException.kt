/*
 * Holds exception details bound by Jackson, where each field falls back to an empty string or
 * empty list.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * Nulls.DEFAULT turns a JSON null into these defaults, so no field ends up null and callers need
 * no null checks.
 */
data class MacOSProcessException(
    @JsonSetter(nulls = Nulls.DEFAULT) val codes: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val rawCodes: List<Long> = listOf(),
    @JsonSetter(nulls = Nulls.DEFAULT) val message: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val signal: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val subtype: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val type: String = ""
)
