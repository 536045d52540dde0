/*
 * Builds condition text comparing a field with a long value, e.g. f['id'] == 5. Only
 * LongEqOperator and LongNeqOperator are accepted; any other operator throws
 * IllegalArgumentException.
 */
package com.jetbrains.jbr.dsl

data class LongExpression(
    val field: String,
    val operator: Operator<Long>,
    val value: Long
) : Expression() {
    override fun getCondition(): String {
        val fieldName = escapeField(field)

        return when (operator) {
            LongEqOperator -> "f['$fieldName'] == $value"
            LongNeqOperator -> "f['$fieldName'] != $value"
            else -> throw IllegalArgumentException("Unsupported operator: $operator")
        }
    }
}
