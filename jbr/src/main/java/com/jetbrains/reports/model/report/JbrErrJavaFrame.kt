package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * A Java frame of a .jbrerr report (`jbrErrJavaFrames`), read from
 * "module/class.method(File:lineNumber)": [className] holds the file part.
 */
data class JbrErrJavaFrame(
    val module: String?,
    val method: String,
    val className: String?,
    val lineNumber: Int,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()

class JbrErrJavaFrameBuilder {
    private var module: String? = null
    private var method: String? = null
    private var className: String? = null
    private var lineNumber: Int = -1

    fun setModule(value: String): JbrErrJavaFrameBuilder {
        module = value
        return this
    }

    fun setMethod(value: String): JbrErrJavaFrameBuilder {
        method = value
        return this
    }

    fun setClassName(value: String): JbrErrJavaFrameBuilder {
        className = value
        return this
    }

    fun setLineNumber(value: Int): JbrErrJavaFrameBuilder {
        lineNumber = value
        return this
    }

    /** Null when no method was read, i.e. the line is no frame. */
    fun build(): JbrErrJavaFrame? = method?.let { JbrErrJavaFrame(module, it, className, lineNumber) }
}
