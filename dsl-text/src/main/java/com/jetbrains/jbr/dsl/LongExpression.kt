package com.jetbrains.jbr.dsl

data class LongExpression(
    val field: String,
    val operator: Operator<Long>,
    val value: Long
) : Expression() {
    override fun getCondition(): String {
        // Backslashes are escaped before quotes, so the backslash added before a quote isn't
        // doubled: a'b becomes a\'b.
        val fieldName = field.replace("\\", "\\\\").replace("'", "\\'")

        return when (operator) {
            LongEqOperator -> "f['$fieldName'] == $value"
            LongNeqOperator -> "f['$fieldName'] != $value"
            else -> throw IllegalArgumentException("Unsupported operator: $operator")
        }
    }
}
