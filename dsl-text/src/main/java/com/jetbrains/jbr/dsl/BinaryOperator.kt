/*
 * Marker type for the operators that join two expressions in BinaryExpression.
 */
package com.jetbrains.jbr.dsl

interface BinaryOperator
