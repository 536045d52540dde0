/*
 * Int operator that matches when value and target differ.
 */
package com.jetbrains.jbr.dsl

object IntNeqOperator : Operator<Int> {
    override fun matches(value: Int, target: Int): Boolean {
        return value != target
    }
}
