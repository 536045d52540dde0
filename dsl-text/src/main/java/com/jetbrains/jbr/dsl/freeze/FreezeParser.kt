/*
 * Turns filter text into a Freeze of top-level info expressions and Thread blocks, each Thread
 * holding its own expressions and Frame blocks. One Lines cursor is shared by every parse method.
 * A nested block method reads up to its closing "}" and returns, so the caller resumes right after
 * the block. Each level checks names against its own field map: infoFields at top level,
 * threadFields inside a thread, and frameFields inside a frame, including any or/and/not group
 * nested there.
 */
package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.AndExpression
import com.jetbrains.jbr.dsl.Expression
import com.jetbrains.jbr.dsl.Lines
import com.jetbrains.jbr.dsl.NotExpression
import com.jetbrains.jbr.dsl.OrExpression
import com.jetbrains.jbr.dsl.Type

class FreezeParser(
    text: String
) {
    /**
     * Every nextLine call from any method below advances this one reader, and nothing resets it,
     * so a second parse() call continues where the first stopped.
     */
    private val lines = Lines(text)

    companion object {
        // The type paired with each name is handed to ExpressionParser together with the line
        // being parsed.
        private val infoFields: Map<String, Type> = mapOf(
            "isEDT" to Type.BOOLEAN,
            "isBGT" to Type.BOOLEAN,
            "isKotlinK2" to Type.BOOLEAN,
            "freezeTime" to Type.INT,
            "sampledTime" to Type.INT,
            "samplingRate" to Type.INT,
            "gcTime" to Type.INT,
            "classLoadingRatio" to Type.INT,
            "cpuLoad" to Type.INT,
            "isIDEKilled" to Type.BOOLEAN,
            "isIDEClosing" to Type.BOOLEAN,
            "reportId" to Type.LONG,
            "reportedAt" to Type.LONG,
            "product" to Type.TEXT,
            "productVersion" to Type.TEXT,
            "javaVersion" to Type.TEXT,
            "javaVMVendor" to Type.TEXT,
            "osName" to Type.TEXT,
            "isThreadDumpAvailable" to Type.BOOLEAN,
            "isReportFileAvailable" to Type.BOOLEAN,
            "isJFRAvailable" to Type.BOOLEAN,
            "isMessageAvailable" to Type.BOOLEAN,
        )

        // Only these names are accepted in a thread body and its groups; info and frame fields are
        // not in this map.
        private val threadFields: Map<String, Type> = mapOf(
            "name" to Type.TEXT,
            "state" to Type.TEXT,
            "waitingLock" to Type.TEXT,
            "lockOwner" to Type.TEXT
        )

        private val frameFields: Map<String, Type> = mapOf(
            "module" to Type.TEXT,
            "method" to Type.TEXT,
            "file" to Type.TEXT,
            "lineNumber" to Type.INT,
            "isNative" to Type.BOOLEAN,
            "order" to Type.INT
        )
    }

    fun parse(): Freeze {
        val expressions = mutableListOf<Expression>()
        val threads = mutableListOf<Thread>()

        // Only an exact "thread{" or "thread {" line starts a block. Any other top-level line is an
        // info expression (its parts may be joined by and / or), and the first "}" stops parsing.
        while (lines.hasNextLine()) {
            val line = lines.nextLine()

            // Null and blank lines are skipped the same way at every level, so empty lines between
            // statements have no effect.
            if (line == null || line.value.isBlank()) {
                continue
            }

            when (line.value) {
                "thread{", "thread {" -> {
                    // Returns once the thread's own closing "}" has been consumed, so that brace
                    // never reaches this loop.
                    threads.add(parseThreadBlock())
                }

                "}" -> break

                else -> ExpressionParser.parseBinaryExpression(line.value, line.lineNumber, infoFields)
                    ?.let(expressions::add)
            }
        }

        return Freeze(expressions.toList(), threads.toList())
    }

    /**
     * A thread body adds frame blocks and or/and/not groups on top of single-line expressions. If
     * input ends before a "}", whatever was read so far is returned.
     */
    private fun parseThreadBlock(): Thread {
        val expressions = mutableListOf<Expression>()
        val frames = mutableListOf<Frame>()

        while (lines.hasNextLine()) {
            val line = lines.nextLine()

            if (line == null || line.value.isBlank()) {
                continue
            }

            when (line.value) {
                "frame{", "frame {" -> {
                    frames.add(parseFrameBlock())
                }

                "}" -> break
                "or{", "or {" -> expressions.add(OrExpression(parseBlock(threadFields)))
                "and{", "and {" -> expressions.add(AndExpression(parseBlock(threadFields)))
                "not{", "not {" -> expressions.add(NotExpression(parseBlock(threadFields)))
                else -> {
                    // Thread lines go through parseExpression, whereas top-level lines use
                    // parseBinaryExpression; a null result is dropped without error.
                    ExpressionParser.parseExpression(line.value, line.lineNumber, threadFields)
                        ?.let(expressions::add)
                }
            }
        }

        return Thread(expressions.toList(), frames.toList())
    }

    /**
     * Same as a thread body but with no frame branch, so a "frame{" line here is passed to
     * parseExpression like any other line.
     */
    private fun parseFrameBlock(): Frame {
        val expressions = mutableListOf<Expression>()

        while (lines.hasNextLine()) {
            val line = lines.nextLine()

            if (line == null || line.value.isBlank()) {
                continue
            }

            when (line.value) {
                "}" -> break
                "or{", "or {" -> expressions.add(OrExpression(parseBlock(frameFields)))
                "and{", "and {" -> expressions.add(AndExpression(parseBlock(frameFields)))
                "not{", "not {" -> expressions.add(NotExpression(parseBlock(frameFields)))
                else -> {
                    ExpressionParser.parseExpression(line.value, line.lineNumber, frameFields)
                        ?.let(expressions::add)
                }
            }
        }

        return Frame(expressions.toList())
    }

    /**
     * Recurses for nested groups with the caller's field map unchanged. For example, lines "or{",
     * "not{", E, "}", "}" give OrExpression([NotExpression([E])]).
     */
    private fun parseBlock(fields: Map<String, Type>): List<Expression> {
        val expressions = mutableListOf<Expression>()

        while (lines.hasNextLine()) {
            val line = lines.nextLine()

            if (line == null || line.value.isBlank()) {
                continue
            }

            when (line.value) {
                "}" -> break
                "or{", "or {" -> expressions.add(OrExpression(parseBlock(fields)))
                "and{", "and {" -> expressions.add(AndExpression(parseBlock(fields)))
                "not{", "not {" -> expressions.add(NotExpression(parseBlock(fields)))
                else -> {
                    ExpressionParser.parseExpression(line.value, line.lineNumber, fields)
                        ?.let(expressions::add)
                }
            }
        }

        return expressions.toList()
    }
}
