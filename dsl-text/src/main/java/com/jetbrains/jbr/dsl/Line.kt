/*
 * One input line after space cleanup, with its line number counted from 1.
 */
package com.jetbrains.jbr.dsl

data class Line(val value: String, val lineNumber: Int)
