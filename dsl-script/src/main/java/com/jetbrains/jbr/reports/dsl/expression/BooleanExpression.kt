package com.jetbrains.jbr.reports.dsl.expression

/**
 * Class to operate Boolean type of fields
 *
 */
class BooleanExpression(name: String, action: SearchAction = SearchAction.NO_ACTION) : SearchExpression(name, action) {

    private var value: Boolean = false

    /**
     * Assign a value to the attribute
     */
    fun setValue(value: Boolean): BooleanExpression {
        this.value = value
        return this
    }

    /**
     * Rendered unquoted as true or false; until setValue is called the value is false.
     */
    override fun getValueAsString(): String {
        return value.toString()
    }

    override fun toString(): String {
        return "BooleanExpression(name='$name', value='$value', action='$action')"
    }
}
