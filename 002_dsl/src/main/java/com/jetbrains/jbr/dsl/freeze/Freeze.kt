package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.Expression

data class Freeze(val expressions: List<Expression>, val threads: List<Thread>) {
    companion object {
        const val TYPE = "freeze"
        private const val collectionName = "freezeAnalyzer_reports"
    }

    private fun getSearchCondition(): String = expressions.map { it.getCondition() }.filter { it.isNotEmpty() }.sorted().joinToString(" and ")

    fun getQuery(): String {
        var threadEdgeIds = ""
        val threadQueries = threads.map { it.getQuery() }.toList()
        if (threadQueries.isNotEmpty()) {
            // With several threads, their id lists are intersected, so a report must match every
            // thread.
            if (threadQueries.size == 1) {
                threadEdgeIds = "let edgeIds = (" + threadQueries.first() + ")"
            } else {
                val queries = threadQueries.joinToString(", ") { "($it)" }
                threadEdgeIds = "let edgeIds = intersection($queries)"
            }
        }

        // With no threads there is no filter, and every report is returned.
        val threadConditions = if (threadEdgeIds.isNotEmpty()) "g._id in edgeIds" else ""
        val filter = if (threadConditions.isNotEmpty()) "filter $threadConditions" else ""
        // The matching keys are computed once and reused for both the count and the documents
        // list.
        return """
            $threadEdgeIds
            let ids = (for g in $collectionName $filter return g._key)
            return {
                count: length(ids),
                documents: (for g in $collectionName filter g._key in ids return g)
            }
        """.trimIndent()
    }
}
