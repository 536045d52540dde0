/*
 * Joins two expressions into a BinaryExpression, left first, with AndBinaryOperator between them.
 */
package com.jetbrains.jbr.dsl

object AndAggregator : Aggregator<Expression> {
    override fun apply(value1: Expression, value2: Expression): BinaryExpression {
        return BinaryExpression(value1, AndBinaryOperator, value2)
    }
}
