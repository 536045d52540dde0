/*
 * Collects an error's parts one call at a time and then makes a JbrErrContext from them. Each
 * setter and add method returns the same builder, so calls can be chained. Frames keep the order
 * in which they were added.
 */
package com.jetbrains.jbr.service.processing.model

import com.jetbrains.reports.model.report.JbrErrJavaFrame
import com.jetbrains.reports.model.report.NSNativeFrame

class JbrErrContextBuilder {
    private val javaFrames: MutableList<JbrErrJavaFrame> = mutableListOf()
    private val nativeFrames: MutableList<NSNativeFrame> = mutableListOf()

    /**
     * Both strings are lateinit, so build() throws UninitializedPropertyAccessException unless
     * both setters ran first.
     */
    private lateinit var exceptionName: String
    private lateinit var exceptionMessage: String

    fun setExceptionName(name: String): JbrErrContextBuilder {
        this.exceptionName = name
        return this
    }

    fun setExceptionMessage(message: String): JbrErrContextBuilder {
        this.exceptionMessage = message
        return this
    }

    fun addJavaFrame(value: JbrErrJavaFrame): JbrErrContextBuilder {
        javaFrames.add(value)
        return this
    }

    fun addNativeFrame(value: NSNativeFrame): JbrErrContextBuilder {
        nativeFrames.add(value)
        return this
    }

    /**
     * Hands over the builder's own lists without copying them, so frames added after build also
     * show up in the returned context.
     */
    fun build(): JbrErrContext {
        return JbrErrContext(
            exceptionName = exceptionName,
            exceptionMessage = exceptionMessage,
            javaFrames = javaFrames,
            nativeFrames = nativeFrames
        )
    }
}
