/*
 * Builds a query text that picks frames matching the given expressions and returns the thread ends
 * of their frame-to-thread edges. getSearchCondition turns each expression into a condition,
 * letting the registered frame rules rewrite text expressions first, and getQuery wraps that
 * condition in a filter.
 */
package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.Expression
import com.jetbrains.jbr.dsl.TextExpression
import com.jetbrains.jbr.dsl.rules

data class Frame(val expressions: List<Expression>) {
    companion object {
        const val TYPE: String = "frame"
        private const val frameCollection = "freezeAnalyzer_threadFrames"
        private const val frameToThreadEdge = "freezeAnalyzer_frameToThread"
    }

    private fun getSearchCondition(): String {
        val conditions = mutableListOf<String>()
        for (expr in expressions) {
            if (expr is TextExpression) {
                // Text expressions are post-processed by the frame rules registered for their field
                var textExpr: TextExpression = expr
                // Rules run in registration order, each taking the previous result.
                for (rule in rules.frameRules.getOrDefault(expr.field, emptyList())) {
                    textExpr = rule.funToApply(textExpr)
                }
                conditions.add(textExpr.getCondition())
                continue
            }
            conditions.add(expr.getCondition())
        }
        // Empty conditions are dropped and the rest sorted, so the same expressions in any order
        // give the same text; e.g. conditions "b", "" and "a" give "a and b".
        return conditions.filter { it.isNotEmpty() }.sorted().joinToString(" and ")
    }

    fun getQuery(): String {
        val condition = getSearchCondition()
        // With no condition the inner loop has no filter, so edges from every frame match.
        val filter = if (condition.isNotEmpty()) "filter $condition" else ""
        return """
            for et in $frameToThreadEdge
                filter et._from in ( for f in $frameCollection $filter return f._id )
            return et._to
        """.trimIndent()
    }
}
