package com.jetbrains.jbr.reports.dsl.expression

/**
 * A base expression with the only property to implement: condition.
 * The field is accessed as a key of object f: f['name']
 */
open class Expression {

    open fun getCondition(): String {
        return ""
    }

    /**
     * Contributes no condition unless a subclass overrides it.
     */
    open fun getCondition(prefix: String): String {
        return ""
    }
}

/**
 * When having two expressions, we always apply the infix operation
 */
fun Expression.asExpression(expr2: Expression): Expression {
    val expr1 = this
    // An omitted side is dropped instead of wrapped; if both sides are empty, the empty expression
    // is returned.
    if (expr1 is EmptyExpression) return expr2
    else if (expr2 is EmptyExpression) return expr1
    return BinaryExpression(expr1, expr2, ExpressionOperator.AND)
}
