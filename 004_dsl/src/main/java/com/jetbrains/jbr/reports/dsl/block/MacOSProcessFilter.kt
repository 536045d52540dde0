package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Field names are given as written: "Name" is capitalised and "path" is lowercase.
 */
class MacOSProcessFilter : FilterQueryBlock("process") {
    val name = TextExpression("Name")
    val path = TextExpression("path")
}
