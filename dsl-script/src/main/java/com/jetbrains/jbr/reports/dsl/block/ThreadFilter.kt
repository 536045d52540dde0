package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filter on the features fields prefixed "thread", separate from ThreadsFilter ("threads").
 */
class ThreadFilter : FilterQueryBlock("thread") {

    val isCompiler = BooleanExpression("IsCompiler")
    val isNative = BooleanExpression("IsNative")
    val name = TextExpression("Name")
}
