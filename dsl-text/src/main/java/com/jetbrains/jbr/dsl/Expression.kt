package com.jetbrains.jbr.dsl

/**
 * Sealed, so every subclass is declared alongside it in this package.
 */
sealed class Expression {

    /**
     * Returns the condition as text; composite expressions embed their children's text.
     */
    abstract fun getCondition(): String

    /**
     * The field name as it goes between the quotes of f['…']. Backslashes are escaped before
     * quotes, so the backslash added before a quote isn't doubled: a'b becomes a\'b.
     */
    protected fun escapeField(field: String): String = field.replace("\\", "\\\\").replace("'", "\\'")
}
