package com.jetbrains.jbr.reports.dsl.expression

/**
 * Expression of the type "expression1 op expression 2"
 * Used in infix actions like "or" and "and"
 *
 */
class BinaryExpression(
    private val firstExpression: Expression,
    private val secondExpression: Expression,
    private val operator: ExpressionOperator
) : Expression() {

    /**
     * Equivalent to an empty prefix, so field names are used as given.
     */
    override fun getCondition(): String {
        return getCondition("")
    }

    override fun getCondition(prefix: String): String {
        val condition1 = firstExpression.getCondition(prefix)
        val condition2 = secondExpression.getCondition(prefix)
        // A side with no condition (a field named without an action) is dropped, not wrapped.
        if (condition1.isEmpty()) return condition2
        if (condition2.isEmpty()) return condition1
        // Operands are sorted as strings so that swapping them yields the same text; both
        // operators are commutative, so the meaning is unchanged.
        val orderedCondition1 = if (condition1 < condition2) condition1 else condition2
        val orderedCondition2 = if (condition1 < condition2) condition2 else condition1
        return when (operator) {
            ExpressionOperator.AND -> "(($orderedCondition1) and ($orderedCondition2))"
            ExpressionOperator.OR -> "(($orderedCondition1) or ($orderedCondition2))"
        }
    }

    override fun toString(): String {
        return "BinaryExpression(firstExpression=$firstExpression, secondExpression=$secondExpression, operator=$operator)"
    }
}
