/*
 * Filter block named "exception" with text expressions for the Name and Message fields.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class JbrErrExceptionFilter : FilterQueryBlock("exception") {
    val name = TextExpression("Name")
    val message = TextExpression("Message")
}
