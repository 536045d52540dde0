package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression

/**
 * Filter on the "threads" collection, separate from ThreadFilter on "thread".
 */
class ThreadsFilter : FilterQueryBlock("threads") {

    val count = IntExpression("Count")

    val stacksSize = LongExpression("StacksSize")
}
