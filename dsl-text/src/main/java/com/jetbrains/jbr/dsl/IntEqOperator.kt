/*
 * Int operator that matches when value and target are equal.
 */
package com.jetbrains.jbr.dsl

object IntEqOperator : Operator<Int> {
    override fun matches(value: Int, target: Int): Boolean {
        return value == target
    }
}
