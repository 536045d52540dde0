/*
 * Stores one numbered native frame of a .jbrerr report and offers a chainable builder that fills
 * it one parsed field at a time.
 */
package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * A numbered native frame of a .jbrerr report (`jbrErrNsFrames`); [moduleOffset] is the hex
 * address as written ("0x…").
 */
data class NSNativeFrame(
    val number: Int,
    val module: String,
    val moduleOffset: String,
    val function: String,
    val functionOffset: Long,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()

/**
 * Every field starts at 0 or "", so a line that yields only some parts still builds a frame. Each
 * setter overwrites its field and returns the builder for chaining.
 */
class NSNativeFrameBuilder {
    private var number: Int = 0
    private var module: String = ""
    private var moduleOffset: String = ""
    private var function: String = ""
    private var functionOffset: Long = 0

    fun setNumber(value: Int): NSNativeFrameBuilder {
        number = value
        return this
    }

    fun setModule(value: String): NSNativeFrameBuilder {
        module = value
        return this
    }

    fun setModuleOffset(value: String): NSNativeFrameBuilder {
        moduleOffset = value
        return this
    }

    fun setFunction(value: String): NSNativeFrameBuilder {
        function = value
        return this
    }

    fun setFunctionOffset(value: Long): NSNativeFrameBuilder {
        functionOffset = value
        return this
    }

    /**
     * Never returns null, unlike JbrErrJavaFrameBuilder.build; the builder may be reused, and each
     * call copies the current field values into a new frame.
     */
    fun build(): NSNativeFrame = NSNativeFrame(number, module, moduleOffset, function, functionOffset)
}
