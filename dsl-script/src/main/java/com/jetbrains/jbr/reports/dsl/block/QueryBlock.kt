package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BinaryExpression
import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.DateExpression
import com.jetbrains.jbr.reports.dsl.expression.EmptyExpression
import com.jetbrains.jbr.reports.dsl.expression.Expression
import com.jetbrains.jbr.reports.dsl.expression.ExpressionOperator
import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression
import com.jetbrains.jbr.reports.dsl.expression.SearchAction
import com.jetbrains.jbr.reports.dsl.expression.TextExpression
import com.jetbrains.jbr.reports.dsl.expression.asExpression

/**
 * Base class for query blocks.
 *
 * Query blocks are the building blocks for constructing complex boolean expressions.
 * They provide common functionality for creating, combining, and managing expressions
 * that represent filtering logic.
 *
 * Query blocks support:
 * - Boolean operations (AND, OR)
 * - Type-specific comparison operators
 * - Expression composition
 *
 * This is the foundation for all filtering and query operations in the DSL.
 *
 * @see SearchQueryBlock
 * @see FilterQueryBlock
 * @see Expression
 * @see BooleanExpression
 */
@SearchQueryBlockMarker
open class QueryBlock {

    /** Current expression being built */
    private var currentExpression: Expression = EmptyExpression()

    /** Read-only access to the built expression */
    open val expression: Expression
        get() = currentExpression

    /**
     * Combines this expression with another using AND logic.
     *
     * Creates a binary expression where both operands must be true
     * for the result to be true.
     *
     * @receiver The left operand expression
     * @param other The right operand expression
     * @return Binary expression representing the AND operation
     *
     * Example usage: `expr1 and expr2`
     */
    infix fun Expression.and(other: Expression): Expression =
        BinaryExpression(this, other, ExpressionOperator.AND).also { currentExpression = it }

    /**
     * Combines this expression with another using OR logic.
     *
     * Creates a binary expression where either operand can be true
     * for the result to be true.
     *
     * @receiver The left operand expression
     * @param other The right operand expression
     * @return Binary expression representing the OR operation
     *
     * Example usage: `expr1 or expr2`
     */
    infix fun Expression.or(other: Expression): Expression =
        BinaryExpression(this, other, ExpressionOperator.OR).also { currentExpression = it }

    // Text string operations

    /**
     * Creates an equality expression for text fields.
     *
     * Combines the field name with a value for exact matching.
     *
     * @receiver The text expression identifying the field
     * @param target The value to match exactly against
     * @return TextExpression representing the equality comparison
     */
    infix fun TextExpression.eq(target: String): TextExpression =
        TextExpression(name, SearchAction.EQUALS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a not-equal expression for text fields.
     *
     * Combines the field name with a value for exclusion matching.
     *
     * @receiver The text expression identifying the field
     * @param target The value to exclude
     * @return TextExpression representing the inequality comparison
     */
    infix fun TextExpression.neq(target: String): TextExpression =
        TextExpression(name, SearchAction.NOT_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates an includes expression for text fields.
     *
     * Combines the field name with a value for substring matching.
     *
     * @receiver The text expression identifying the field
     * @param target The substring to search for
     * @return TextExpression representing the inclusion comparison
     */
    infix fun TextExpression.includes(target: String): TextExpression =
        TextExpression(name, SearchAction.INCLUDES).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a starts-with expression for text fields.
     *
     * Combines the field name with a value for prefix matching.
     *
     * @receiver The text expression identifying the field
     * @param target The value to match at the beginning
     * @return TextExpression representing the starts-with comparison
     */
    infix fun TextExpression.startsWith(target: String): TextExpression =
        TextExpression(name, SearchAction.STARTS_WITH).setValue(target).also { currentExpression = currentExpression.asExpression(it) }


    // Integer operations

    /**
     * Creates an equality expression for integer fields.
     *
     * Combines the field name with a value for exact matching.
     *
     * @receiver The integer expression identifying the field
     * @param target The integer value to match exactly
     * @return IntExpression representing the equality comparison
     */
    infix fun IntExpression.eq(target: Int): IntExpression =
        IntExpression(name, SearchAction.EQUALS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a not-equal expression for integer fields.
     *
     * Combines the field name with a value for exclusion matching.
     *
     * @receiver The integer expression identifying the field
     * @param target The integer value to exclude
     * @return IntExpression representing the inequality comparison
     */
    infix fun IntExpression.neq(target: Int): IntExpression =
        IntExpression(name, SearchAction.NOT_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates an equality expression for long fields.
     *
     * Combines the field name with a value for exact matching.
     *
     * @receiver The long expression identifying the field
     * @param target The long value to match exactly
     * @return LongExpression representing the equality comparison
     */
    infix fun LongExpression.eq(target: Long): LongExpression =
        LongExpression(name, SearchAction.EQUALS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }


    /**
     * Creates a not-equal expression for long fields.
     *
     * Combines the field name with a value for exclusion matching.
     *
     * @receiver The long expression identifying the field
     * @param target The long value to exclude
     * @return LongExpression representing the inequality comparison
     */
    infix fun LongExpression.neq(target: Long): LongExpression =
        LongExpression(name, SearchAction.NOT_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than expression for integer fields.
     *
     * Combines the field name with a threshold for range filtering.
     *
     * @receiver The integer expression identifying the field
     * @param target The threshold value
     * @return IntExpression representing the greater-than comparison
     */
    infix fun IntExpression.gt(target: Int): IntExpression =
        IntExpression(name, SearchAction.GREATER).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than expression for long fields.
     *
     * Combines the field name with a threshold for range filtering.
     *
     * @receiver The long expression identifying the field
     * @param target The threshold value
     * @return LongExpression representing the greater-than comparison
     */
    infix fun LongExpression.gt(target: Long): LongExpression =
        LongExpression(name, SearchAction.GREATER).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than-or-equal expression for integer fields.
     *
     * Combines the field name with a threshold for inclusive range filtering.
     *
     * @receiver The integer expression identifying the field
     * @param target The threshold value (inclusive)
     * @return IntExpression representing the greater-than-or-equal comparison
     */
    infix fun IntExpression.ge(target: Int): IntExpression =
        IntExpression(name, SearchAction.GREATER_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than-or-equal expression for long fields.
     *
     * Combines the field name with a threshold for inclusive range filtering.
     *
     * @receiver The long expression identifying the field
     * @param target The threshold value (inclusive)
     * @return LongExpression representing the greater-than-or-equal comparison
     */
    infix fun LongExpression.ge(target: Long): LongExpression =
        LongExpression(name, SearchAction.GREATER_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }



    /**
     * Creates a less-than expression for integer fields.
     *
     * Combines the field name with a threshold for range filtering.
     *
     * @receiver The integer expression identifying the field
     * @param target The threshold value
     * @return IntExpression representing the less-than comparison
     */
    infix fun IntExpression.lt(target: Int): IntExpression =
        IntExpression(name, SearchAction.LESS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a less-than expression for long fields.
     *
     * Combines the field name with a threshold for range filtering.
     *
     * @receiver The long expression identifying the field
     * @param target The threshold value
     * @return LongExpression representing the less-than comparison
     */
    infix fun LongExpression.lt(target: Long): LongExpression =
        LongExpression(name, SearchAction.LESS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a less-than-or-equal expression for integer fields.
     *
     * Combines the field name with a threshold for inclusive range filtering.
     *
     * @receiver The integer expression identifying the field
     * @param target The threshold value (inclusive)
     * @return IntExpression representing the less-than-or-equal comparison
     */
    infix fun IntExpression.le(target: Int): IntExpression =
        IntExpression(name, SearchAction.LESS_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a less-than-or-equal expression for long fields.
     *
     * Combines the field name with a threshold for inclusive range filtering.
     *
     * @receiver The long expression identifying the field
     * @param target The threshold value (inclusive)
     * @return LongExpression representing the less-than-or-equal comparison
     */
    infix fun LongExpression.le(target: Long): LongExpression =
        LongExpression(name, SearchAction.LESS_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates an equality expression for boolean fields.
     *
     * Combines the field name with a boolean value for exact matching.
     *
     * @receiver The boolean expression identifying the field
     * @param target The boolean value to match
     * @return BooleanExpression representing the equality comparison
     */
    infix fun BooleanExpression.eq(target: Boolean): BooleanExpression =
        BooleanExpression(name, SearchAction.EQUALS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }


    // Date/time operations

    /**
     * Creates an equality expression for date fields.
     *
     * Combines the field name with a timestamp for temporal filtering.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp value
     * @return DateExpression representing the temporal comparison
     */
    infix fun DateExpression.eq(target: String): DateExpression =
        DateExpression(name, SearchAction.EQUALS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a not-equal expression for date fields.
     *
     * Combines the field name with a timestamp for temporal exclusion.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp to exclude
     * @return DateExpression representing the temporal inequality
     */
    infix fun DateExpression.neq(target: String): DateExpression =
        DateExpression(name, SearchAction.NOT_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than-or-equal expression for date fields.
     *
     * Combines the field name with a timestamp for temporal range filtering.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp threshold (inclusive)
     * @return DateExpression representing the temporal range
     */
    infix fun DateExpression.ge(target: String): DateExpression =
        DateExpression(name, SearchAction.GREATER_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a greater-than expression for date fields.
     *
     * Combines the field name with a timestamp for temporal range filtering.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp threshold (exclusive)
     * @return DateExpression representing the temporal range
     */
    infix fun DateExpression.gt(target: String): DateExpression =
        DateExpression(name, SearchAction.GREATER).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a less-than-or-equal expression for date fields.
     *
     * Combines the field name with a timestamp for temporal range filtering.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp threshold (inclusive)
     * @return DateExpression representing the temporal range
     */
    infix fun DateExpression.le(target: String): DateExpression =
        DateExpression(name, SearchAction.LESS_OR_EQUAL).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates a less-than expression for date fields.
     *
     * Combines the field name with a timestamp for temporal range filtering.
     *
     * @receiver The date expression identifying the field
     * @param target The timestamp threshold (exclusive)
     * @return DateExpression representing the temporal range
     */
    infix fun DateExpression.lt(target: String): DateExpression =
        DateExpression(name, SearchAction.LESS).setValue(target).also { currentExpression = currentExpression.asExpression(it) }

    /**
     * Creates an interval expression for date fields.
     *
     * Specifies a time range for filtering, bounded on both ends.
     *
     * Usage:
     * ```kotlin
     * date of interval(startTime, endTime)    // Between two dates
     * ```
     *
     * @receiver The date expression identifying the field
     * @param target The interval: exactly 2 dates, start and finish
     * @return DateExpression representing the temporal interval
     */
    infix fun DateExpression.of(target: List<String>): DateExpression =
        DateExpression(name, SearchAction.OF).setInterval(target).also { currentExpression = currentExpression.asExpression(it) }


    // Global operations

    /**
     * Creates an interval helper for date expressions.
     *
     * Used in combination with date expression 'of' operations to create
     * time range filters.
     *
     * @param elements Variable number of parameters (timestamps)
     * @return List of the given elements, or an empty list if none are given
     */
    fun <T> interval(vararg elements: T): List<T> =
        if (elements.isNotEmpty()) elements.asList() else listOf()
}
