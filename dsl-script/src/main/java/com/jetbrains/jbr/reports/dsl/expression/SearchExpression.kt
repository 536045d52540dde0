package com.jetbrains.jbr.reports.dsl.expression

/**
 * Abstract level of condition
 *
 * Leaf of any expression tree
 *
 * @property name a name of the field to check, e.g.: category
 * @property action a SearchAction to operate by the field
 */
abstract class SearchExpression(val name: String, var action: SearchAction = SearchAction.NO_ACTION) : Expression() {
    /**
     * A value to compare in the format suiting to the type of the field
     */
    abstract fun getValueAsString() : String

    override fun getCondition(prefix: String): String {
        // The prefix is joined with no separator, so prefix "a." and name "b" give f['a.b'].
        val fullName = if (prefix.length > 0) prefix + name else name
        // OF and any action without a branch throw IllegalArgumentException.
        return when (action) {
            // An empty string means this leaf adds no condition.
            SearchAction.NO_ACTION -> {
                ""
            }
            SearchAction.EQUALS -> {
                "f['"+ fullName +"'] == " + getValueAsString()
            }
            // The value is inserted exactly as getValueAsString returns it; any quoting is the
            // subclass's job.
            SearchAction.INCLUDES -> {
                "contains(f['"+ fullName + "'], " + getValueAsString() + ")"
            }
            SearchAction.STARTS_WITH -> {
                "STARTS_WITH(f['" + fullName + "'], " + getValueAsString() + ")"
            }
            SearchAction.GREATER -> {
                "f['" + fullName + "'] > " + getValueAsString()
            }
            SearchAction.GREATER_OR_EQUAL -> {
                "f['" + fullName + "'] >= " + getValueAsString()
            }
            SearchAction.LESS -> {
                "f['" + fullName + "'] < " + getValueAsString()
            }
            SearchAction.LESS_OR_EQUAL -> {
                "f['" + fullName + "'] <= " + getValueAsString()
            }
            SearchAction.NOT_EQUAL -> {
                "f['" + fullName + "'] != " + getValueAsString()
            }
            else -> {
                // The operation is not supported
                throw IllegalArgumentException("An action $action is not defined for the attribute $name")
            }
        }
    }
    /**
     * Same as calling with an empty prefix.
     */
    override fun getCondition() : String {
        return getCondition("")
    }
}
