package com.jetbrains.jbr.reports.dsl.expression

/**
 * Class to operate any digital type of fields
 *
 */
abstract class NumberExpression(
    name: String,
    action: SearchAction = SearchAction.NO_ACTION
) : SearchExpression(name, action)
