package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression

/**
 * Filter on the features fields prefixed "threads", separate from ThreadFilter ("thread").
 */
class ThreadsFilter : FilterQueryBlock("threads") {

    val count = IntExpression("Count")

    val stacksSize = LongExpression("StacksSize")
}
