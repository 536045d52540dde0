// Tests of the stand-in for the outside hs_err miner library, written for this project.
package com.jetbrains.hserr.miner

import com.jetbrains.hserr.miner.artifact.EventsArtifact
import com.jetbrains.hserr.miner.artifact.ExecutiveSummaryArtifact
import com.jetbrains.hserr.miner.artifact.FeatureVectorArtifact
import com.jetbrains.hserr.miner.artifact.JVMEvent
import com.jetbrains.hserr.miner.artifact.StackFrame
import com.jetbrains.hserr.miner.artifact.ThreadInfoArtifact
import com.jetbrains.hserr.miner.artifact.ThreadsArtifact
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HsErrLogTest {
    private val macCrash = """
        #
        # A fatal error has been detected by the Java Runtime Environment:
        #
        #  SIGSEGV (0xb) at pc=0x000000018a7e2a3c, pid=4321, tid=259
        #
        # JRE version: OpenJDK Runtime Environment JBR-17.0.9+7-1087.11-jcef (17.0.9+7) (build 17.0.9+7-b1087.11)
        # Java VM: OpenJDK 64-Bit Server VM JBR-17.0.9+7-1087.11-jcef (17.0.9+7-b1087.11, mixed mode, tiered, g1 gc, bsd-aarch64)
        # Problematic frame:
        # C  [libsystem_kernel.dylib+0x7a3c]  __pthread_kill+0x8
        #

        ---------------  S U M M A R Y ------------

        Command Line: -Xmx2048m -javaagent:/opt/agent.jar com.example.Main

        Host: "MacBookPro18,3" arm64, 8 cores, 16G, Darwin 23.1.0, macOS 14.1.1 (23B81)
        Time: Tue Nov 21 10:00:00 2023 CET elapsed time: 3725.5 seconds (0d 1h 2m 5s)

        ---------------  T H R E A D  ---------------

        Current thread (0x000000012a00c800):  JavaThread "AWT-EventQueue-0" [_thread_in_native, id=43523, stack(0x000000016f000000,0x000000016f200000)]

        Native frames: (J=compiled Java code, j=interpreted, Vv=VM code, C=native code)
        C  [libsystem_kernel.dylib+0x7a3c]  __pthread_kill+0x8
        C  [libjcef.dylib+0x1f00]
        V  [libjvm.dylib+0x5a0b8c]  os::abort(bool, void*, void const*)+0x1c
        j  org.cef.CefApp.N_Shutdown()V+5 jcef
        J 4567 c2 java.awt.EventQueue.dispatchEvent(Ljava/awt/AWTEvent;)V java.desktop@17.0.9 (80 bytes) @ 0x000000010c2d3e4c [0x000000010c2d3a00+0x000000000000044c]
        v  ~StubRoutines::call_stub

        siginfo: si_signo: 11 (SIGSEGV), si_code: 2 (SEGV_ACCERR), si_addr: 0x0000000000000010

        ---------------  P R O C E S S  ---------------

        Java Threads: ( => current thread )
          0x0000000126008200 JavaThread "main" [_thread_blocked, id=8963, stack(0x000000016d000000,0x000000016d100000)]
        =>0x000000012a00c800 JavaThread "AWT-EventQueue-0" [_thread_in_native, id=43523, stack(0x000000016f000000,0x000000016f200000)]

        Other Threads:
          0x0000000125f0a000 VMThread "VM Thread" [stack: 0x0000000170000000,0x0000000170100000] [id=19715]
          0x0000000125f0b000 WatcherThread [stack: 0x0000000171000000,0x0000000171100000] [id=20227]

        Heap:
         garbage-first heap   total 262144K, used 180224K [0x0000000780000000, 0x0000000800000000)
         Metaspace       used 12345K, committed 13000K, reserved 1114112K

        Events (3 events):
        Event: 0.012 Thread 0x0000000126008200 Thread added: 0x0000000126008200
        Event: 3725.100 Thread 0x000000012a00c800 Loaded shared library libjcef.dylib
        Event: 3725.200 Executing VM operation: HandshakeAllThreads

        Dynamic libraries:
        0x0000000100e00000 	/Applications/App.app/Contents/Frameworks/libjcef.dylib

        VM Arguments:
        jvm_args: -Xmx2048m -javaagent:/opt/agent.jar

        ---------------  S Y S T E M  ---------------

        OS:
        uname: Darwin 23.1.0 Darwin Kernel Version 23.1.0 arm64
        load average: 2.59 2.72 2.91

        CPU: total 8 (initial active 8) 0x61:0x0:0x1b588bb3:0, fp, simd, crc32, lse

        Memory: 16k page, physical 16777216k(1048576k free), swap 2097152k(1048576k free)

        END.
    """.trimIndent()

    private val oomCrash = """
        #
        # A fatal error has been detected by the Java Runtime Environment:
        #
        #  Internal Error (/work/src/hotspot/share/utilities/debug.cpp:362), pid=1234, tid=5678
        #  fatal error: OutOfMemory encountered: Java heap space
        #
        # JRE version: OpenJDK Runtime Environment (17.0.2+8) (build 17.0.2+8-86)
        # Java VM: OpenJDK 64-Bit Server VM (17.0.2+8-86, mixed mode, g1 gc, linux-amd64)
        #

        Internal exceptions (1 events):
        Event: 9.5 Thread 0x00007f00 Exception <a 'java/lang/OutOfMemoryError'{0x00000000e0000000}: Java heap space> (0x0) thrown at [memAllocator.cpp, line 114]
    """.trimIndent()

    private fun features(log: HsErrLog) = log.getArtifact(FeatureVectorArtifact::class)!!.features

    @Test
    fun `native crash on macOS yields version, signal, OS, thread and top frame`() {
        val f = features(HsErrLog(macCrash, asTesting = true, allowedNaN = false))
        val expected = mapOf(
            "verMajor" to 17, "verBuildMajor" to 1087, "verBuildMinor" to 11, "verFull" to "17.0.9+7-b1087.11",
            "isJBR" to true, "osName" to "OSX", "osKind" to "Darwin", "arch" to "ARM",
            "signalName" to "SIGSEGV", "signalCode" to "0xb", "reason" to "SEGV_ACCERR", "sourceLocation" to null,
            "threadName" to "AWT-EventQueue-0", "threadIsNative" to true, "threadIsCompiler" to false,
            "stackFunName" to "__pthread_kill", "stackFunKind" to "C", "stackFunModule" to "libsystem_kernel.dylib",
            "stackFunCompiledBy" to null, "compiledMethod" to null,
            "hasJCEF" to true, "stackHasJCEF" to true, "hasAgent" to true, "hasOOME" to false,
            "isLibraryPathOverridden" to false, "uptimeMinutes" to 62L, "heapFree" to 80,
            "systemCpuCount" to 8, "systemMemTotal" to 16384L, "systemMemFree" to 1024, "systemMemFreePercent" to 6,
            "systemSwapTotal" to 2048L, "systemSwapFree" to 1024L, "systemSwapFreePercent" to 50,
            "systemIsOverloaded" to false, "systemIsVirtual" to false,
            "threadsCount" to 4, "threadsStacksSize" to 0x100000L * 3 + 0x200000L,
        )
        assertEquals(expected, f.filterKeys { it in expected })
    }

    @Test
    fun `frames of the crashed thread come top first with their parts`() {
        val frames = HsErrLog(macCrash, true, false).getArtifact(ThreadInfoArtifact::class)!!.stack.frames
        assertEquals(
            listOf(
                StackFrame('C', "__pthread_kill", 8, "libsystem_kernel.dylib", 0x7a3c, null, 5),
                StackFrame('C', null, -1, "libjcef.dylib", 0x1f00, null, 4),
                StackFrame('V', "os::abort(bool, void*, void const*)", 0x1c, "libjvm.dylib", 0x5a0b8c, null, 3),
                StackFrame('j', "org.cef.CefApp.N_Shutdown()V", 5, "jcef", -1, null, 2),
                StackFrame('J', "java.awt.EventQueue.dispatchEvent(Ljava/awt/AWTEvent;)V", 0x44c, "java.desktop@17.0.9", -1, "c2", 1),
                StackFrame('v', "~StubRoutines::call_stub", -1, null, -1, null, 0),
            ),
            frames,
        )
    }

    @Test
    fun `threads and events are listed, event threads by name`() {
        val log = HsErrLog(macCrash, false, false)
        assertEquals(listOf("main", "AWT-EventQueue-0", "VM Thread", "WatcherThread"), log.getArtifact(ThreadsArtifact::class)!!.names)
        assertEquals(
            listOf(
                JVMEvent(0.012, "main", "Thread added: 0x0000000126008200"),
                JVMEvent(3725.1, "AWT-EventQueue-0", "Loaded shared library libjcef.dylib"),
                JVMEvent(3725.2, null, "Executing VM operation: HandshakeAllThreads"),
            ),
            log.getArtifact(EventsArtifact::class)!!.events,
        )
        val summary = log.getArtifact(ExecutiveSummaryArtifact::class)!!
        assertTrue("SIGSEGV (0xb)" in summary.comment && "AWT-EventQueue-0" in summary.comment, summary.comment)
    }

    @Test
    fun `an out-of-memory internal error is seen as such`() {
        val log = HsErrLog(oomCrash, false, false)
        val f = features(log)
        assertEquals(true, f["hasOOME"])
        assertEquals(false, f["isJBR"])
        assertEquals(listOf(17, -1, -1), listOf(f["verMajor"], f["verBuildMajor"], f["verBuildMinor"]))
        assertEquals("debug.cpp:362", f["sourceLocation"])
        assertEquals("fatal error: OutOfMemory encountered: Java heap space", f["reason"])
        assertEquals(listOf("Linux", "INTEL"), listOf(f["osName"], f["arch"]))
        assertEquals("java.lang.OutOfMemoryError", f["exceptions"])
        assertEquals(false, features(HsErrLog(macCrash, false, false))["hasOOME"])
        // The OOME lowers the score below that of the same log without it.
        val score = { text: String -> HsErrLog(text, false, false).getArtifact(ExecutiveSummaryArtifact::class)!!.attentionScore }
        assertTrue(score(oomCrash) < score(oomCrash.replace("OutOfMemory", "Assertion")))
    }

    @Test
    fun `an empty text gives unknowns and a summary`() {
        val log = HsErrLog("", asTesting = false, allowedNaN = false)
        val f = features(log)
        assertEquals(listOf<Any>(-1, -1, -1, -1L), listOf(f["verMajor"], f["verBuildMajor"], f["verBuildMinor"], f["uptimeMinutes"]))
        assertEquals(listOf("Unknown", null, null), listOf(f["osName"], f["signalName"], f["threadName"]))
        assertEquals(0, log.getArtifact(ExecutiveSummaryArtifact::class)!!.attentionScore)
        assertNull(log.getArtifact(ThreadInfoArtifact::class))
        assertNull(log.getArtifact(EventsArtifact::class))
        assertNull(features(HsErrLog("", false, allowedNaN = true))["verMajor"])
    }

    @Test
    fun `text that is not a fatal error log throws`() {
        assertFailsWith<IllegalArgumentException> { HsErrLog("hello\nthis is a shopping list", false, false) }
        val broken = macCrash.replace("v  ~StubRoutines::call_stub", "?? garbage frame")
        assertFailsWith<IllegalArgumentException> { HsErrLog(broken, asTesting = true, allowedNaN = false) }
        assertEquals(5, HsErrLog(broken, false, false).getArtifact(ThreadInfoArtifact::class)!!.stack.frames.size)
    }
}
