/*
 * Builds condition text comparing a text field with a string, quoting the value in double quotes.
 * Quotes are escaped, the value's for double quotes and the field's for single quotes.
 */
package com.jetbrains.jbr.dsl

data class TextExpression(
    val field: String,
    val operator: Operator<String>,
    val value: String
) : Expression() {
    override fun getCondition(): String {
        val stringValue = "\"${escape(value, '"')}\""
        val fieldName = escape(field, '\'')

        return when (operator) {
            TextEqOperator -> "f['$fieldName'] == $stringValue"
            TextNeqOperator -> "f['$fieldName'] != $stringValue"
            // includes becomes a contains call rather than an infix operator.
            TextIncludesOperator -> "contains(f['$fieldName'], $stringValue)"
            else -> throw IllegalArgumentException("Unsupported operator: $operator")
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so a"b\ becomes a\"b\\; in the reverse
     * order the added backslash would be doubled too.
     */
    private fun escape(text: String, quote: Char): String =
        text.replace("\\", "\\\\").replace(quote.toString(), "\\$quote")
}
