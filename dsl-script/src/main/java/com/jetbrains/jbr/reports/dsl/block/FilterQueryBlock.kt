package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.query.ObjectFilter

/**
 * Query block whose collected expression becomes an ObjectFilter under the given prefix.
 */
abstract class FilterQueryBlock(private val prefix: String) : QueryBlock() {
    fun toObjectFilter() = ObjectFilter(prefix, expression)
}
