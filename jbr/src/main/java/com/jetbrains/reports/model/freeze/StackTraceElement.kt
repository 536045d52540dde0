package com.jetbrains.reports.model.freeze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * One frame of a freeze's stack (`freezeStackFrames`), linked to freezes through `frameToFreeze`.
 * [order] is the frame's position in the stack. [isNativeMethod] is kept as text ("true" or "false"),
 * the form the freeze query block `frame { isNative … }` matches.
 */
data class StackTraceElement(
    val order: Int,
    val moduleName: String?,
    val fileName: String?,
    val methodName: String,
    val lineNumber: Int,
    @get:JsonProperty("isNativeMethod") val isNativeMethod: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()
