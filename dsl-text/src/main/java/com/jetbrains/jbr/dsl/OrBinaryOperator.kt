/*
 * Stateless singleton that OrAggregator passes to BinaryExpression to mark the or case.
 */
package com.jetbrains.jbr.dsl

object OrBinaryOperator : BinaryOperator
