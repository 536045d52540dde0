/*
 * Substring test: true when target occurs anywhere in value, so an empty target always matches.
 */
package com.jetbrains.jbr.dsl

object TextIncludesOperator : Operator<String> {
    override fun matches(value: String, target: String) = value.contains(target)
}
