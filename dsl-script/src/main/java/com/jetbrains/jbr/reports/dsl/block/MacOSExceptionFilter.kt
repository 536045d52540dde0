/*
 * Filter block named "exception" for macOS crashes, with text expressions for the exception type,
 * codes, subtype and subtype code.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class MacOSExceptionFilter : FilterQueryBlock("exception") {
    val type = TextExpression("Type")
    val codes = TextExpression("Codes")
    val subtype = TextExpression("Subtype")
    val subtypeCode = TextExpression("SubtypeCode")
}
