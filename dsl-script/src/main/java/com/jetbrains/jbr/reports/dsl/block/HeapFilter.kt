/*
 * Filter block named "heap" that exposes one integer expression, on field "Free".
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.IntExpression

class HeapFilter : FilterQueryBlock("heap") {
    val free = IntExpression("Free")
}
