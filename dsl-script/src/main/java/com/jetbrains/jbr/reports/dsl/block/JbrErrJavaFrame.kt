/*
 * Search block for Java frames of JBR errors, bound to "jbrErrJavaFrames" and
 * "jbrErrJavaFramesToFeatures"; JbrErr.javaFrame creates it and exposes module, method, class and
 * line expressions.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class JbrErrJavaFrame : SearchQueryBlock("jbrErrJavaFrames","jbrErrJavaFramesToFeatures") {
    val module = TextExpression("module")
    val method = TextExpression("method")
    val className = TextExpression("className")
    val lineNumber = IntExpression("lineNumber")

    override fun getReportKeysQuery(): String {
        TODO("Not yet implemented")
    }
}
