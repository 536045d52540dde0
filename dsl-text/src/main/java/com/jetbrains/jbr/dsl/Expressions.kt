/*
 * Builds a typed expression from one parsed condition. The Type picks three things: the Values
 * parser that turns the raw string into a value, the Operators lookup that turns op into a typed
 * operator, and the Expression subclass that holds them together with the field.
 */
package com.jetbrains.jbr.dsl

object Expressions {

    /**
     * The field name is passed on as given, because escaping happens only later, when the
     * expression is rendered.
     */
    fun getExpression(field: String, type: Type, rawValue: String, op: String): Expression {
        return when (type) {
            Type.TEXT -> {
                val value = Values.getTextValue(rawValue)
                val operator = Operators.getTextOperator(op)
                TextExpression(field, operator = operator, value = value)
            }
            Type.INT -> {
                val value = Values.getIntValue(rawValue)
                val operator = Operators.getIntOperator(op)
                IntExpression(field, operator = operator, value = value)
            }
            Type.LONG -> {
                val value = Values.getLongValue(rawValue)
                val operator = Operators.getLongOperator(op)
                LongExpression(field, operator = operator, value = value)

            }
            Type.BOOLEAN -> {
                val value = Values.getBooleanValue(rawValue)
                val operator = Operators.getBooleanOperator(op)
                BooleanExpression(field, operator = operator, value = value)
            }
        }
    }
}
