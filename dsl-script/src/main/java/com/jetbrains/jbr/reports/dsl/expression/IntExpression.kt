package com.jetbrains.jbr.reports.dsl.expression

/**
 * Class to operate Int type of fields
 *
 */
class IntExpression(name: String, action: SearchAction = SearchAction.NO_ACTION) : NumberExpression(name, action) {
    private var value: Int = 0

    /**
     * Assign a value to the attribute
     */
    fun setValue(value: Int): IntExpression {
        this.value = value
        return this
    }

    /**
     * Plain decimal, unquoted; until setValue is called the value is 0.
     */
    override fun getValueAsString(): String {
        return value.toString()
    }

    override fun toString(): String {
        return "IntExpression(name='$name', value='$value', action='$action')"
    }
}
