package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filter on the features fields prefixed "ver". Version numbers compare as integers; full compares as text.
 */
class VersionFilter : FilterQueryBlock(prefix = "ver") {
    val major = IntExpression("Major")
    val full = TextExpression("Full")
    val buildMajor = IntExpression("BuildMajor")
    val buildMinor = IntExpression("BuildMinor")
}
