/*
 * Parses raw token text into typed values. Format failures become IllegalArgumentException naming
 * the bad input.
 */
package com.jetbrains.jbr.dsl

object Values {
    /**
     * Strips every leading and trailing double quote, so ""a"" becomes a, while inner quotes are
     * kept.
     */
    fun getTextValue(rawValue: String) = rawValue.trim('"')

    fun getIntValue(rawValue: String): Int {
        return try {
            // Text out of Int range, such as 3000000000, also fails here.
            rawValue.toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Expected int value, but got $rawValue")
        }
    }

    fun getLongValue(rawValue: String): Long {
        return try {
            rawValue.toLong()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Expected long value, but got $rawValue")
        }
    }

    fun getBooleanValue(rawValue: String): Boolean {
        // Case-insensitive, so TRUE and False parse, while anything else, including 1, throws.
        return when (rawValue.lowercase()) {
            "true" -> true
            "false" -> false
            else ->
                throw IllegalArgumentException("Expected boolean value, but got $rawValue")
        }
    }
}
