/*
 * Joins the sub-conditions with or inside parentheses, e.g. a and b give (a or b).
 */
package com.jetbrains.jbr.dsl

data class OrExpression(
    val expressions: List<Expression>
) : Expression() {
    override fun getCondition(): String {
        val interCondition = expressions.joinToString(" or ") { it.getCondition() }
        return "($interCondition)"
    }
}
