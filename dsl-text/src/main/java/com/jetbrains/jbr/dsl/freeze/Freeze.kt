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
        val threadQueries = threads.map { it.getQuery() }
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

        // With no threads and no info expressions there is no filter, and every report is returned.
        // The info conditions name their field on f, so the loop variable here is f.
        val threadConditions = if (threadEdgeIds.isNotEmpty()) "f._id in edgeIds" else ""
        val conditions = listOf(threadConditions, getSearchCondition()).filter { it.isNotEmpty() }
        val filter = if (conditions.isNotEmpty()) "filter ${conditions.joinToString(" and ")}" else ""
        // The matching keys are computed once and reused for both the count and the documents
        // list.
        return """
            $threadEdgeIds
            let ids = (for f in $collectionName $filter return f._key)
            return {
                count: length(ids),
                documents: (for g in $collectionName filter g._key in ids return g)
            }
        """.trimIndent()
    }
}
