/*
 * Pairs an object name with an expression and asks the expression for its condition under that
 * name.
 */
package com.jetbrains.jbr.reports.dsl.query

import com.jetbrains.jbr.reports.dsl.expression.Expression

data class ObjectFilter(val objectName: String, val expression: Expression) {

    /**
     * This getter has no backing field, so it calls getCondition again on every access.
     */
    val searchCondition
        get() = expression.getCondition(objectName)
}
