package com.jetbrains.jbr.reports.dsl.expression

/**
 * Class to operate Long type of fields
 *
 */
class LongExpression(name: String, action: SearchAction = SearchAction.NO_ACTION) : NumberExpression(name, action) {
    private var value: Long = 0

    /**
     * Assign a value to the attribute
     */
    fun setValue(value: Long): LongExpression {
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
        return "LongExpression(name='$name', value='$value', action='$action')"
    }
}
