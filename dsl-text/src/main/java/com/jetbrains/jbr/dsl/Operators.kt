/*
 * Turns operator keywords into operator singletons, with one lookup for each value type. eq and
 * neq exist for every type, while includes exists only for text.
 */
package com.jetbrains.jbr.dsl

object Operators {

    /**
     * Matching is exact and case-sensitive, so EQ throws. Any unknown keyword throws
     * IllegalArgumentException naming the keyword and the Type.
     */
    fun getTextOperator(op: String): Operator<String> {
        return when (op) {
            "eq" -> TextEqOperator
            "neq" -> TextNeqOperator
            "includes" -> TextIncludesOperator
            else -> throw IllegalArgumentException("Operator is not supported: $op for type ${Type.TEXT}")
        }
    }

    /**
     * includes is not accepted here and throws, just like an unknown keyword.
     */
    fun getIntOperator(op: String): Operator<Int> {
        return when (op) {
            "eq" -> IntEqOperator
            "neq" -> IntNeqOperator
            else -> throw IllegalArgumentException("Operator is not supported: $op for type ${Type.INT}")
        }
    }

    fun getLongOperator(op: String): Operator<Long> {
        return when (op) {
            "eq" -> LongEqOperator
            "neq" -> LongNeqOperator
            else -> throw IllegalArgumentException("Operator is not supported: $op for type ${Type.LONG}")
        }
    }

    /**
     * Boolean, like int and long, offers only eq and neq.
     */
    fun getBooleanOperator(op: String): Operator<Boolean> {
        return when (op) {
            "eq" -> BooleanEqOperator
            "neq" -> BooleanNeqOperator
            else -> throw IllegalArgumentException("Operator is not supported: $op for type ${Type.BOOLEAN}")
        }
    }
}
