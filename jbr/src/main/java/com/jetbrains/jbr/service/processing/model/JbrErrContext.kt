/*
 * Immutable snapshot of one error: its exception name and message, plus separate lists of Java and
 * native frames.
 */
package com.jetbrains.jbr.service.processing.model

import com.jetbrains.reports.model.report.JbrErrJavaFrame
import com.jetbrains.reports.model.report.NSNativeFrame

data class JbrErrContext(
    val exceptionName: String,
    val exceptionMessage: String,
    val javaFrames: List<JbrErrJavaFrame>,
    val nativeFrames: List<NSNativeFrame>
) {
}
