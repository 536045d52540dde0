/*
 * Renders two sub-expressions joined by a binary operator, with each side and the whole wrapped in
 * parentheses: left "a", right "b" and AndBinaryOperator render "((a) and (b))". Any other
 * BinaryOperator is accepted when the object is built but throws IllegalArgumentException when it
 * is rendered.
 */
package com.jetbrains.jbr.dsl

data class BinaryExpression(val left: Expression, val operator: BinaryOperator, val right: Expression) : Expression() {
    override fun getCondition(): String {
        return when (operator) {
            AndBinaryOperator -> {
                "((${left.getCondition()}) and (${right.getCondition()}))"
            }
            OrBinaryOperator -> {
                "((${left.getCondition()}) or (${right.getCondition()}))"
            }
            else -> {
                throw IllegalArgumentException("Unsupported operator: $operator")
            }
        }
    }
}
