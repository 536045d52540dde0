package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filter on the features fields prefixed "signal", matched by text name and code.
 */
class SignalFilter : FilterQueryBlock("signal") {

    val name = TextExpression("Name")

    val code = TextExpression("Code")
}
