/*
 * Pairs two expressions into a BinaryExpression joined by OrBinaryOperator, with value1 kept on
 * the left.
 */
package com.jetbrains.jbr.dsl

object OrAggregator : Aggregator<Expression> {
    override fun apply(value1: Expression, value2: Expression): BinaryExpression {
        return BinaryExpression(value1, OrBinaryOperator, value2)
    }
}
