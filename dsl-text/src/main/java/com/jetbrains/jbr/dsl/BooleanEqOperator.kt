/*
 * Boolean operator that matches when value and target are equal.
 */
package com.jetbrains.jbr.dsl

object BooleanEqOperator : Operator<Boolean> {
    override fun matches(value: Boolean, target: Boolean): Boolean {
        return value == target
    }
}
