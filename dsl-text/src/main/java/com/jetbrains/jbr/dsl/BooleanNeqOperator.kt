/*
 * Boolean operator that matches when value and target differ.
 */
package com.jetbrains.jbr.dsl

object BooleanNeqOperator : Operator<Boolean> {
    override fun matches(value: Boolean, target: Boolean): Boolean {
        return value != target
    }
}
