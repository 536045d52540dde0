/*
 * Value types the DSL supports; Operators names them in its error messages.
 */
package com.jetbrains.jbr.dsl

enum class Type {
    TEXT, INT, LONG, BOOLEAN
}
