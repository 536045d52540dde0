/*
 * Marker singleton that BinaryExpression matches on to render an "and" join.
 */
package com.jetbrains.jbr.dsl

object AndBinaryOperator : BinaryOperator
