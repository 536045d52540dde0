/*
 * Long inequality: matches is true whenever value and target differ.
 */
package com.jetbrains.jbr.dsl

object LongNeqOperator : Operator<Long> {
    override fun matches(value: Long, target: Long) = value != target
}
