package com.jetbrains.jbr.reports.dsl.expression

/**
 * Expression types used in API
 *
 */
enum class SearchAction {
    EQUALS,
    INCLUDES,
    STARTS_WITH,
    NO_ACTION,
    NOT_EQUAL,
    GREATER_OR_EQUAL,
    GREATER,
    LESS_OR_EQUAL,
    LESS,
    /**
     * Only DateExpression handles OF; other expressions throw on it.
     */
    OF,
}
