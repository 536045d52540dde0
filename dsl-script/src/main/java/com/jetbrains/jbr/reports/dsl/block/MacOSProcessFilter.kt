/*
 * Filter block named "process" with text expressions for the Name and Path fields.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class MacOSProcessFilter : FilterQueryBlock("process") {
    val name = TextExpression("Name")
    val path = TextExpression("Path")
}
