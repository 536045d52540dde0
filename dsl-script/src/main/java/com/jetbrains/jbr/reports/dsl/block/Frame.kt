/*
 * Query block for the frames collection, passing frames and frameToFeatures to SearchQueryBlock,
 * with text conditions on kind, function, module and compiler, and integer conditions on both
 * offsets.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class Frame : SearchQueryBlock("frames", "frameToFeatures") {
    val kind = TextExpression("kind")
    val function = TextExpression("function")
    val module = TextExpression("module")
    val compiledBy = TextExpression("compiledBy")
    val functionOffset = IntExpression("functionOffset")
    val moduleOffset = IntExpression("moduleOffset")

    override fun getReportKeysQuery(): String {
        TODO("Not yet implemented")
    }
}
