/*
 * Hands out the text's lines one at a time, trimmed and with runs of spaces collapsed, so "  a   b
 * " comes back as "a b" with line number 1.
 */
package com.jetbrains.jbr.dsl

class Lines(text: String) {

    private val lines = text.lines()

    private var currentLine = -1

    /**
     * Still true just after the last line is read, because the next nextLine call returns null, so
     * callers must check for that null.
     */
    fun hasNextLine(): Boolean = currentLine < lines.size

    fun nextLine(): Line? {
        currentLine++
        val value = lines.getOrNull(currentLine)
        return if (value != null) {
            Line(removeSpaces(value), currentLine + 1)
        } else {
            null
        }
    }

    private fun removeSpaces(input: String): String {
        return input.trim().split(" ").filter { it.isNotEmpty() }.joinToString(" ")
    }
}
