/*
 * Exact, case-sensitive string equality between value and target.
 */
package com.jetbrains.jbr.dsl

object TextEqOperator : Operator<String> {
    override fun matches(value: String, target: String) = value == target
}
