/*
 * Long operator that matches when value and target are equal.
 */
package com.jetbrains.jbr.dsl

object LongEqOperator : Operator<Long> {
    override fun matches(value: Long, target: Long): Boolean {
        return value == target
    }
}
