package com.jetbrains.jbr.dsl

/**
 * Sealed, so every subclass is declared alongside it in this package.
 */
sealed class Expression {

    /**
     * Returns the condition as text; composite expressions embed their children's text.
     */
    abstract fun getCondition(): String
}
