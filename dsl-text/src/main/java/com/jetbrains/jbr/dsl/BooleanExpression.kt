package com.jetbrains.jbr.dsl

/**
 * The field name is escaped between the quotes. For example, field "x", BooleanNeqOperator,
 * false renders "f['x'] != false".
 */
data class BooleanExpression(val field: String, val operator: Operator<Boolean>, val value: Boolean) : Expression() {
    override fun getCondition(): String {
        val fieldName = escapeField(field)
        // Only the two Boolean operator objects are accepted; anything else throws.
        return when (operator) {
            BooleanEqOperator -> {
                "f['$fieldName'] == $value"
            }
            BooleanNeqOperator -> {
                "f['$fieldName'] != $value"
            }
            else -> {
                throw IllegalArgumentException("Unsupported operator: $operator")
            }
        }
    }
}
