/*
 * Turns .jbrerr text into a JbrErrContext: the first line must be the fixed NSApplicationAWT
 * header, the second yields the exception name and message, and each later non-blank line becomes
 * a Java or native frame. Once a line starts with a number, every remaining line is parsed as a
 * native frame, and native frame numbers must run consecutively from 0. Rejected native lines are
 * logged with the report key and skipped.
 */
package com.jetbrains.jbr.service.processing

import com.jetbrains.jbr.service.processing.model.JbrErrContext
import com.jetbrains.jbr.service.processing.model.JbrErrContextBuilder
import com.jetbrains.reports.model.report.JbrErrJavaFrame
import com.jetbrains.reports.model.report.JbrErrJavaFrameBuilder
import com.jetbrains.reports.model.report.NSNativeFrame
import com.jetbrains.reports.model.report.NSNativeFrameBuilder
import org.apache.logging.log4j.LogManager

/**
 * This class is responsible for processing .jbrerr report files
 */
object JbrErrParser {

    private val logger = LogManager.getLogger(JbrErrParser::class.java)

    private const val HEAD_INDEX = 0
    private const val HEAD_TEXT = "Exception in NSApplicationAWT:"

    private const val EXCEPTION_INDEX = 1

    private const val TRACE_START_INDEX = 2

    fun parseJbrErr(reportKey: String, content: String): JbrErrContext? {
        // Delimiters are tried in the given order at each position, so "\r\n" counts as one break;
        // trying "\r" first would put an empty line at index 1 and leave the exception name empty.
        val lines = content.split("\r\n", "\n\r", "\n", "\r")

        if (lines.isEmpty()) {
            return null
        }

        val head = lines[HEAD_INDEX]

        // The header is compared exactly and untrimmed; any other first line means the content is
        // not a jbrerr report.
        if (head != HEAD_TEXT) {
            return null
        }

        val contextBuilder = JbrErrContextBuilder()

        if (lines.size > EXCEPTION_INDEX) {
            val rawException = lines[EXCEPTION_INDEX].trim()
            // Only the first colon splits the line: "java.lang.IllegalStateException: a: b" gives
            // the message "a: b". Without a colon, the message is empty.
            val colonIndex = rawException.indexOf(':')
            if (colonIndex == -1) {
                contextBuilder
                    .setExceptionName(rawException.trim())
                    .setExceptionMessage("")
            } else {
                val exceptionName = rawException.substring(0, colonIndex).trim()
                val exceptionMessage = rawException.substring(colonIndex + 1).trim()
                contextBuilder
                    .setExceptionName(exceptionName)
                    .setExceptionMessage(exceptionMessage)
            }
        }

        if (lines.size < TRACE_START_INDEX + 1) {
            return contextBuilder.build()
        }

        var isJavaFrame = true
        var expectedNumber = 0
        for (i in TRACE_START_INDEX until lines.size) {
            val line = lines[i]
            if (line.trim().isEmpty()) {
                continue
            }
            // The switch to native mode is one-way, so later lines shaped like Java frames still
            // go to the native parser.
            if (isNotMatchToJavaFrame(line)) {
                isJavaFrame = false
            }
            if (!isJavaFrame) {
                val nsFrame = parseNextNSFrame(reportKey, expectedNumber, line)
                if (nsFrame != null) {
                    contextBuilder.addNativeFrame(nsFrame)
                    // Only an accepted frame advances the counter, so after a rejected frame n,
                    // every later line is still checked against n.
                    expectedNumber = nsFrame.number + 1
                }
            } else {
                val javaFrame = parseJavaFrame(line)
                if (javaFrame != null) {
                    contextBuilder.addJavaFrame(javaFrame)
                }
            }
        }

        return contextBuilder.build()
    }

    /**
     * The expected format is module/class.method(File:lineNumber)
     */
    private fun parseJavaFrame(line: String): JbrErrJavaFrame? {
        val javaFrameBuilder = JbrErrJavaFrameBuilder()
        val intermediateResults = StringBuilder()
        line.indices.forEach { i ->
            when (line[i]) {
                '/' -> {
                    javaFrameBuilder.setModule(intermediateResults.toString())
                    intermediateResults.clear()
                }

                '(' -> {
                    javaFrameBuilder.setMethod(intermediateResults.toString())
                    intermediateResults.clear()
                }

                ':' -> {
                    javaFrameBuilder.setClassName(intermediateResults.toString())
                    intermediateResults.clear()
                }

                ')' -> {
                    javaFrameBuilder.setLineNumber(
                        try {
                            intermediateResults.toString().toInt()
                        } catch (e: NumberFormatException) {
                            -1
                        }
                    )
                }

                else -> {
                    intermediateResults.append(line[i])
                }
            }
        }

        return javaFrameBuilder.build()
    }

    private fun parseNextNSFrame(
        reportKey: String,
        expectedNumber: Int,
        line: String
    ): NSNativeFrame? {
        // Leading whitespace yields an empty first token, so such a line fails the number check
        // below.
        val fields = line.split("\\s+".toRegex())

        val number = try {
            fields[0].toInt()
        } catch (e: NumberFormatException) {
            logger.error("Report: $reportKey. Line is not an expected frame $line")
            return null
        }

        if (number != expectedNumber) {
            logger.error("Report $reportKey. Expected frame number: ${expectedNumber}. Given: $number. Line: $line")
            return null
        }

        val nsFrameBuilder = NSNativeFrameBuilder()
            .setNumber(number)

        // The module offset is the first "0x" token that is 18 characters long, and the tokens
        // before it are rejoined as the module. For "3 Foo Kit 0x0000000000001a2b doWork + 16"
        // this gives module "Foo Kit", function "doWork" and function offset 16.
        val moduleOffsetEnd =
            (1..<fields.size).find { fields[it].startsWith("0x") && fields[it].length == 18 }
        if (moduleOffsetEnd == null) {
            logger.error("Report $reportKey. Module offset not found. Line $line")
            return null
        }
        val module = fields.subList(1, moduleOffsetEnd).joinToString(" ")
        nsFrameBuilder
            .setModule(module)
            .setModuleOffset(fields[moduleOffsetEnd])


        val functionOffset = try {
            fields[fields.size - 1].toLong()
        } catch (e: NumberFormatException) {
            logger.error("Report $reportKey. Function offset not found. Line $line")
            return null
        }

        if (fields[fields.size - 2] != "+") {
            logger.error("Report $reportKey. Plus sign expected. Line $line")
            return null
        }

        // Function tokens are rejoined with single spaces, which collapses any whitespace runs
        // inside the name.
        val function = fields.subList(moduleOffsetEnd + 1, fields.size - 2).joinToString(" ")
        nsFrameBuilder
            .setFunction(function)
            .setFunctionOffset(functionOffset)

        return nsFrameBuilder.build()
    }

    private fun isNotMatchToJavaFrame(line: String): Boolean {
        // Returns true when there are at least two space-separated tokens and the first is an
        // integer, which is the shape of a native frame line.
        val fields = line.split(' ')
        if (fields.size >= 2) {
            try {
                fields[0].toInt()
                return true
            } catch (_: NumberFormatException) {
            }
        }
        return false
    }
}
