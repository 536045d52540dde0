/*
 * Declares the Aggregators singleton object, which has no members at all.
 */
package com.jetbrains.jbr.dsl

object Aggregators {

}
