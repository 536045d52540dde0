/*
 * Query block over events, linked by eventToFeature, with text conditions on thread name and
 * message.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class Event : SearchQueryBlock("events", "eventToFeature") {
    val threadName = TextExpression("threadName")
    val message = TextExpression("message")

    override fun getReportKeysQuery(): String {
        TODO("Not yet implemented")
    }
}
