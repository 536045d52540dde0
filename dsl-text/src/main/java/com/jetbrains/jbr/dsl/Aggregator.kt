/*
 * Combines two values of the same type into one value of that type.
 */
package com.jetbrains.jbr.dsl

interface Aggregator<T> {
    fun apply(value1: T, value2: T): T
}
