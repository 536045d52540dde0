package com.jetbrains.jbr.reports.dsl.expression

/**
 * Dummy expression to hold the place in the side of assignment, when the RHS is absent and DSL allows to omit it
 */
class EmptyExpression: Expression()
