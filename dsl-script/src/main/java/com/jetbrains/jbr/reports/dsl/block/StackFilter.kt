package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filter on the features fields prefixed "stack": one boolean flag plus four text fields.
 */
class StackFilter : FilterQueryBlock("stack") {

    val hasJcef = BooleanExpression("HasJCEF")

    val function = TextExpression("FunName")
    val kind = TextExpression("FunKind")
    val module = TextExpression("FunModule")
    val compiledBy = TextExpression("FunCompiledBy")
}
