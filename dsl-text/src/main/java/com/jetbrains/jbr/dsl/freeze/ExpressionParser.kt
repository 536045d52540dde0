package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.AndAggregator
import com.jetbrains.jbr.dsl.Expression
import com.jetbrains.jbr.dsl.Expressions
import com.jetbrains.jbr.dsl.OrAggregator
import com.jetbrains.jbr.dsl.Type

/**
 * Класс, реализующий парсинг выражений, а также разбиения строки на бинарные операции.
 */
object ExpressionParser {
    /**
     * Splitting into at most three parts keeps any spaces inside the value, so "name == foo bar"
     * gives field "name", op "==" and value "foo bar". Fewer than three parts, or a field not in
     * fieldsMap, throws with the line number.
     */
    fun parseExpression(line: String, lineNumber: Int, fieldsMap: Map<String, Type>): Expression? = line.split(" ", limit = 3).let {
        if (it.size != 3) throw IllegalArgumentException("Invalid expression: $line at $lineNumber")
        val (field, op, rawValue) = it
        val type = fieldsMap[field] ?: throw IllegalArgumentException("Unknown field: $field at $lineNumber")
        return Expressions.getExpression(field, type, rawValue, op)
    }

    /**
     * Splits one line on " or ", then each part on " and ", so "and" binds tighter: parts are parsed
     * with parseExpression and folded to the left with AndAggregator, then OrAggregator.
     */
    fun parseBinaryExpression(line: String, lineNumber: Int, fieldsMap: Map<String, Type>): Expression? {
        val expressions = mutableListOf<Expression>()
        for (orPart in split(TextRange(line, 0, line.length), " or ")) {
            val andParts = split(orPart, " and ").map { parseExpression(it.text, lineNumber, fieldsMap) }
            if (andParts.any { it == null }) return null
            expressions.add(andParts.filterNotNull().reduce(AndAggregator::apply))
        }
        return expressions.reduce(OrAggregator::apply)
    }

    /**
     * Cuts range.text at each separator; every part keeps its start and end within the whole line.
     */
    private fun split(range: TextRange, separator: String): List<TextRange> {
        val parts = mutableListOf<TextRange>()
        var start = 0
        while (true) {
            val end = range.text.indexOf(separator, start).takeIf { it >= 0 } ?: range.text.length
            parts.add(TextRange(range.text.substring(start, end), range.start + start, range.start + end))
            if (end == range.text.length) return parts
            start = end + separator.length
        }
    }

    data class TextRange(val text: String, val start: Int, val end: Int)
}
