/*
 * Search block for native frames of JBR errors, bound to "jbrErrNsFrames" and
 * "jbrErrNsFramesToFeatures"; JbrErr.nsFrame creates it and exposes frame number, module, function
 * and both offsets as field expressions.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class JbrErrNSFrame : SearchQueryBlock("jbrErrNsFrames","jbrErrNsFramesToFeatures") {
    val number = IntExpression("number")
    val module = TextExpression("module")
    val moduleOffset = TextExpression("moduleOffset")
    val function = TextExpression("function")
    val functionOffset = IntExpression("functionOffset")

    override fun getReportKeysQuery(): String {
        TODO("Not yet implemented")
    }
}
