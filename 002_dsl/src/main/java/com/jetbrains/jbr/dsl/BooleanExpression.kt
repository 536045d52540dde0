package com.jetbrains.jbr.dsl

/**
 * The field name is inserted verbatim between the quotes. For example, field "x",
 * BooleanNeqOperator, false renders "f['x'] != false".
 */
data class BooleanExpression(val field: String, val operator: Operator<Boolean>, val value: Boolean) : Expression() {
    override fun getCondition(): String {
        // Only the two Boolean operator objects are accepted; anything else throws.
        return when (operator) {
            BooleanEqOperator -> {
                "f['$field'] == $value"
            }
            BooleanNeqOperator -> {
                "f['$field'] != $value"
            }
            else -> {
                throw IllegalArgumentException("Unsupported operator: $operator")
            }
        }
    }
}
