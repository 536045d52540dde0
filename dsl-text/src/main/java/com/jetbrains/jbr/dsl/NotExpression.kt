/*
 * Negates the and-joined sub-conditions, so a and b give not(a and b), and an empty list gives
 * not().
 */
package com.jetbrains.jbr.dsl

data class NotExpression(
    val expressions: List<Expression>
) : Expression() {
    override fun getCondition(): String {
        val interCondition = expressions.joinToString(" and ") { it.getCondition() }
        return "not($interCondition)"
    }
}
