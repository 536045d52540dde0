/*
 * Builds query text that finds report ids for one thread block. The thread's own expressions
 * become a filter over the thread collection, and each Frame adds a sub-query whose ids are
 * matched against the edges' _from. The allowed thread ids are then followed along
 * thread-to-report edges to their _to ends.
 */
package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.Expression
import com.jetbrains.jbr.dsl.TextExpression
import com.jetbrains.jbr.dsl.rules

data class Thread(
    val expressions: List<Expression>,
    val frames: List<Frame>,
) {
    companion object {
        const val TYPE = "thread"

        private const val threadCollection = "freezeAnalyzer_threads"
        private const val threadToReportEdge = "freezeAnalyzer_threadToReport"
    }

    /**
     * Empty conditions are dropped and the rest sorted alphabetically, so the same filters in any
     * order give the same text: conditions "b" and "a" become "a and b".
     */
    private fun getSearchCondition(): String {
        // The common rule runs first, then each text field's own rules in list order.
        val updatedExpressions = rules.commonThreadRule(expressions)

        return updatedExpressions.map {
            if (it is TextExpression) {
                val fieldRules = rules.threadRules.getOrDefault(it.field, emptyList())
                val textExpr = fieldRules.fold(it) { expr, rule ->
                    rule.funToApply(expr)
                }

                textExpr.getCondition()
            } else {
                it.getCondition()
            }
        }.filter {
            it.isNotEmpty()
        }.sortedBy {
            it
        }.joinToString(" and ")
    }

    fun getQuery(): String {
        var threadFrameIdsQuery = ""
        // Frames q1 and q2 yield "(intersection((q1), (q2)))", so a thread must satisfy every
        // frame; a single frame gives just "(q1)".
        val childQueries = frames.map { it.getQuery() }

        if (childQueries.isNotEmpty()) {
            threadFrameIdsQuery = if (childQueries.size == 1) {
                "(${childQueries.first()})"
            } else {
                "(intersection(${childQueries.joinToString(", ") { "($it)" }}))"
            }
        }

        val condition = getSearchCondition()

        // With neither a condition nor frames, every edge's _to is returned. Otherwise the
        // condition ids, the frame ids, or the intersection of both restrict e._from.
        return if (condition.isEmpty()) {
            if (threadFrameIdsQuery.isEmpty()) {
                "for e in $threadToReportEdge return e._to"
            } else {
                "for e in $threadToReportEdge filter e._from in $threadFrameIdsQuery return e._to"
            }
        } else {
            if (threadFrameIdsQuery.isEmpty()) {
                "for e in $threadToReportEdge " +
                        "filter e._from in (for f in $threadCollection filter $condition return f._id) return e._to"
            } else {
                "for e in $threadToReportEdge " +
                        "filter e._from in intersection((for f in $threadCollection filter $condition return f._id), $threadFrameIdsQuery) return e._to"
            }
        }
    }
}
