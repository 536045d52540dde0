package com.jetbrains.jbr.reports.dsl.expression

/**
 * Class to operate String type of fields
 *
 */
class TextExpression(name: String, action: SearchAction = SearchAction.NO_ACTION) : SearchExpression(name, action) {
    private var value: String = ""

    /**
     * Assign a value to the attribute
     */
    fun setValue(value: String): TextExpression {
        this.value = value
        return this
    }

    override fun getValueAsString(): String {
        // We suppose double quotes and backslashes are valid symbols in a text value
        val formattedValue = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"" + formattedValue + "\""
    }

    override fun toString(): String {
        return "TextExpression(name='$name', value='$value', action='$action')"
    }
}
