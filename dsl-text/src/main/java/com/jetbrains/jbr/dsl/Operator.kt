/*
 * Generic predicate that tests a value against a target of the same type.
 */
package com.jetbrains.jbr.dsl

interface Operator<T> {
    fun matches(value: T, target: T): Boolean
}
