/*
 * Renders an int comparison on an escaped field name as f['name'] == value or != value; for
 * example, field "a'b", IntNeqOperator and 3 render "f['a\'b'] != 3". Any other Operator<Int>
 * throws IllegalArgumentException.
 */
package com.jetbrains.jbr.dsl

data class IntExpression(val field: String, val operator: Operator<Int>, val value: Int) : Expression() {
    override fun getCondition(): String {
        val fieldName = escapeField(field)
        return when (operator) {
            IntEqOperator -> {
                "f['$fieldName'] == $value"
            }
            IntNeqOperator -> {
                "f['$fieldName'] != $value"
            }
            else -> {
                throw IllegalArgumentException("Unsupported operator: $operator")
            }
        }
    }
}
