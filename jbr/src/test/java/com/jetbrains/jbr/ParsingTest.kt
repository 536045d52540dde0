/*
 * Checks the two text parsers directly, with no database. JbrErrParser turns a jbr_err log into an
 * exception name and message plus Java and native frame lists. MacOSCrashProcessor turns a macOS
 * process-crash file into a summary with a text rendering. Each parser gets Windows line endings
 * as well as plain ones, plus a case it must reject with null.
 */
package com.jetbrains.jbr

import com.jetbrains.jbr.service.processing.JbrErrParser
import com.jetbrains.jbr.service.processing.MacOSCrashProcessor
import com.jetbrains.reports.model.report.JbrErrJavaFrame
import com.jetbrains.reports.model.report.NSNativeFrame
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ParsingTest {
    @Test
    fun `jbr_err gives the exception, Java frames, then native frames numbered from 0`() {
        val text = """
            Exception in NSApplicationAWT:
            java.lang.IllegalStateException: bad: x
            java.base/java.lang.Thread.run(Thread.java:833)
            java.desktop/sun.awt.Foo.bar(Native Method)
            0   AppKit Helper    0x000000018c1e2cb4 -[NSApplication run] + 176
            2   libobjc.A.dylib  0x000000018bcea3d0 objc_exception_throw + 60
            1   libobjc.A.dylib  0x000000018bcea3d0 objc_exception_throw + 60
            """.trimIndent()
        // line breaks of a Windows editor read the same
        for (content in listOf(text, text.replace("\n", "\r\n"))) {
            // The first argument is the report key. A null result would mean the text was not
            // recognised.
            val ctx = JbrErrParser.parseJbrErr("r", content)!!
            assertEquals("java.lang.IllegalStateException" to "bad: x", ctx.exceptionName to ctx.exceptionMessage)
            assertEquals(
                listOf(JbrErrJavaFrame("java.base", "java.lang.Thread.run", "Thread.java", 833), JbrErrJavaFrame("java.desktop", "sun.awt.Foo.bar", null, -1)),
                ctx.javaFrames,
            )
            // frame 2 out of turn is dropped
            assertEquals(
                listOf(
                    NSNativeFrame(0, "AppKit Helper", "0x000000018c1e2cb4", "-[NSApplication run]", 176),
                    NSNativeFrame(1, "libobjc.A.dylib", "0x000000018bcea3d0", "objc_exception_throw", 60),
                ),
                ctx.nativeFrames,
            )
        }
        // Only text opening with the NSApplicationAWT heading is parsed. Another heading gives
        // null.
        assertNull(JbrErrParser.parseJbrErr("r", "Uncaught exception:\njava.lang.Error"))
        // An exception with no colon gets an empty message rather than null.
        assertEquals("java.lang.Error" to "", JbrErrParser.parseJbrErr("r", "Exception in NSApplicationAWT:\njava.lang.Error")!!.let { it.exceptionName to it.exceptionMessage })
    }

    @Test
    fun `macOS process crash is translated to a summary and text`() {
        val ips = javaClass.getResource("/reports/7003-process_crash.txt")!!.readText()
        // Only the first line break becomes CRLF, so the processor must cope with mixed endings in
        // one file.
        val s = MacOSCrashProcessor.processCrash(ips.replaceFirst("\n", "\r\n"))!!
        assertEquals(
            listOf("Java: GC Thread#", "G1Par::do", "KERN_INVALID_ADDRESS", "macOS 14.4 (23E214)", "launchd [1]", "Namespace SIGNAL, Code 11", "com.jetbrains.intellij", "IU-241.1"),
            listOf(s.crashedThread, s.topFrame, s.exceptionSubtypeCode, s.osBuild, s.parentProcess, s.terminationReason, s.identifier, s.version),
        )
        assertEquals(true, s.isSIPEnabled)
        val text = s.textRepresentation
        assertContains(text, "Process:                 idea\n")
        assertContains(text, Regex("""Thread 1:: +Dispatch queue: com.apple.main-thread\n"""))
        // the frame address is the image base plus the frame's offset into the image
        assertContains(text, Regex("""0   libawt\.dylib +0x180001000 G1Par::do \+ 8\n"""))
        // The rendering ends with the crashed thread's state: its flavor, then one register per
        // line.
        assertContains(text, "Crashed thread: Java: GC Thread#3\nFlavor: ARM_THREAD_STATE64\nx0: 0x10\npc: 0x1000   \n")
        // A lone first line is not a whole report and gives null.
        assertNull(MacOSCrashProcessor.processCrash(ips.lines().first()))
    }
}
