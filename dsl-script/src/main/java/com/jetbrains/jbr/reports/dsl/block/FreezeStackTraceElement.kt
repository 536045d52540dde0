/*
 * Declares a search block for freeze stack frames, passing "freezeStackFrames" and "frameToFreeze"
 * to the base block and exposing module, file, method, line, native flag and order as field
 * expressions.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class FreezeStackTraceElement : SearchQueryBlock("freezeStackFrames","frameToFreeze") {
    val module = TextExpression("moduleName")
    val file = TextExpression("fileName")
    val method = TextExpression("methodName")
    val lineNumber = IntExpression("lineNumber")
    val isNative = TextExpression("isNativeMethod")
    val order = IntExpression("order")

    override fun getReportKeysQuery(): String
    {
        TODO("Not yet implemented")
    }

}
