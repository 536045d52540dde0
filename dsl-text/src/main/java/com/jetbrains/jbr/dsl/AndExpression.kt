/*
 * Renders its expressions joined by " and " inside one pair of parentheses, so an empty list
 * renders "()".
 */
package com.jetbrains.jbr.dsl

data class AndExpression(val expressions: List<Expression>) : Expression() {
    override fun getCondition(): String {
        val interCondition = expressions.joinToString(separator = " and ") { it.getCondition() }
        return "($interCondition)"
    }
}
