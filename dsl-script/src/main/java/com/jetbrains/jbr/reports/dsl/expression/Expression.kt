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
    // An omitted side is dropped instead of wrapped; if both sides are empty, the empty expression
    // is returned.
    if (this is EmptyExpression) return expr2
    else if (expr2 is EmptyExpression) return this
    return BinaryExpression(this, expr2, ExpressionOperator.AND)
}
