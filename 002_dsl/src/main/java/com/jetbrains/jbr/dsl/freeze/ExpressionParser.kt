package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.Expression
import com.jetbrains.jbr.dsl.Expressions
import com.jetbrains.jbr.dsl.Type

/**
 * Класс, реализующий парсинг выражений, а также разбиения строки на бинарные операции.
 *
 * TODO пока не доведено до ума.
 */
object ExpressionParser {
    /**
     * Splitting into at most three parts keeps any spaces inside the value, so "name == foo bar"
     * gives field "name", op "==" and value "foo bar". Fewer than three parts, or a field not in
     * fieldsMap, throws with the line number.
     */
    fun parseExpression(line: String, lineNumber: Int, fieldsMap: Map<String, Type>): Expression? = line.split(" ", limit = 3).let {
        if (it.size != 3) throw java.lang.IllegalArgumentException("Invalid expression: $line at $lineNumber")
        val (field, op, rawValue) = it
        val type = fieldsMap[field] ?: throw java.lang.IllegalArgumentException("Unknown field: $field at $lineNumber")
        return Expressions.getExpression(field, type, rawValue, op)
    }

    fun parseBinaryExpression(line: String, lineNumber: Int, fieldsMap: Map<String, Type>): Expression? {
        val expressions = mutableListOf<Expression>()
        TODO("Not implemented yet")
    }

    data class TextRange(val text: String, val start: Int, val end: Int)
}
