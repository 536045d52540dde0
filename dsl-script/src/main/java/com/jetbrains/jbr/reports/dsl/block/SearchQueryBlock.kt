/*
 * Assembles query text for a search over a document collection: the filter blocks and the
 * inherited expression each yield a condition, `searchCondition` joins them with "and", and
 * `getReportIdsQuery` embeds the result in a loop over an edge collection that returns edge
 * targets.
 */
package com.jetbrains.jbr.reports.dsl.block

import kotlin.reflect.KClass

abstract class SearchQueryBlock(val collectionName: String, val edgeName: String) : QueryBlock() {

    protected val children = mutableListOf<SearchQueryBlock>()

    protected open fun <T : SearchQueryBlock> initBlock(block: T, init: T.() -> Unit): T {
        block.init()
        children.add(block)
        return block
    }

    /**
     * Keyed by class, so it holds at most one filter of each type.
     */
    protected val filters: MutableMap<KClass<out FilterQueryBlock>, FilterQueryBlock> = mutableMapOf();

    val searchCondition: String
        get() {
            val objectFilters = filters.values.map { it.toObjectFilter() }
            // Empty conditions are dropped and the rest are sorted, so "b", "" and "a" give "a and
            // b" whatever the map order is.
            return objectFilters.asSequence()
                .map { it.searchCondition }
                .plus(expression.getCondition())
                .filter { it.isNotEmpty() }
                .sortedBy { it }
                .joinToString(" and ")
        }

    abstract fun getReportKeysQuery(): String

    // Targets of the edges whose source documents match the search condition
    open fun getReportIdsQuery(): String {
            val condition = searchCondition
            val filter = if (condition.isNotEmpty()) "filter $condition" else ""
            return """
            for et in ${edgeName}
                filter
                    et._from in (
                        for f in ${collectionName} ${filter} return f._id  
                    )
                return et._to
        """.trimIndent()
        }
}
