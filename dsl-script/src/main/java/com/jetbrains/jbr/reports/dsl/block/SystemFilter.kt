package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression

/**
 * Filter on the features fields prefixed "system". Free memory and free swap can be matched as absolute amounts
 * or as percents.
 */
class SystemFilter : FilterQueryBlock("system") {

    val isVirtual = BooleanExpression("IsVirtual")

    val cpuCount = IntExpression("CpuCount")

    val memFree = LongExpression("MemFree")
    val memTotal = LongExpression("MemTotal")
    val memFreePercent = IntExpression("MemFreePercent")
    val isOverloaded = BooleanExpression("IsOverloaded")

    val swapFree = LongExpression("SwapFree")
    val swapTotal = LongExpression("SwapTotal")
    val swapFreePercent = IntExpression("SwapFreePercent")
}
