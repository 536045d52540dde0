/*
 * Case-sensitive string inequality, true whenever value and target differ.
 */
package com.jetbrains.jbr.dsl

object TextNeqOperator : Operator<String> {
    override fun matches(value: String, target: String) = value != target
}
