// Stand-in for the outside hs_err miner library, written for this project from its callers: the
// reading of an hs_err log's sections into artifacts.
package com.jetbrains.hserr.miner

import com.jetbrains.hserr.miner.artifact.Artifact
import com.jetbrains.hserr.miner.artifact.EventsArtifact
import com.jetbrains.hserr.miner.artifact.ExecutiveSummaryArtifact
import com.jetbrains.hserr.miner.artifact.FeatureVectorArtifact
import com.jetbrains.hserr.miner.artifact.JVMEvent
import com.jetbrains.hserr.miner.artifact.Stack
import com.jetbrains.hserr.miner.artifact.StackFrame
import com.jetbrains.hserr.miner.artifact.ThreadInfoArtifact
import com.jetbrains.hserr.miner.artifact.ThreadsArtifact

internal class LogParser(
    private val lines: List<String>,
    private val strict: Boolean,
    private val allowedNaN: Boolean,
) {
    private class ListedThread(val address: String, val name: String, val stackSize: Long?)

    /** The "#" lines before the first section rule, without the "#" and surrounding blanks. */
    private val header = lines.takeWhile { !it.startsWith("---------------") }
        .filter { it.startsWith("#") }.map { it.removePrefix("#").trim() }

    private val threads = (section("Java Threads:") + section("Other Threads:")).mapNotNull { line ->
        THREAD.find(line)?.let {
            val (_, address, type, name) = it.destructured
            ListedThread(norm(address), name.ifEmpty { type }, stackSize(line))
        }
    }

    private val frames: List<StackFrame> = section("Native frames:").ifEmpty { section("Java frames:") }
        .filterNot { it.startsWith("...") }
        .mapNotNull { parseFrame(it) ?: if (strict) throw IllegalArgumentException("Unreadable frame: $it") else null }
        .let { list -> list.mapIndexed { i, frame -> frame.copy(number = list.lastIndex - i) } }

    fun artifacts(): List<Artifact> {
        val top = frames.firstOrNull()
            ?: header.getOrNull(header.indexOf("Problematic frame:") + 1)?.let(::parseFrame)
        val features = features(top)
        val names = threads.associate { it.address to it.name }
        val events = lines.mapNotNull { EVENT.find(it) }.map {
            val (time, thread, message) = it.destructured
            JVMEvent(time.toDouble(), thread.ifEmpty { null }?.let { a -> names[norm(a)] ?: a }, message)
        }
        return listOfNotNull(
            FeatureVectorArtifact(features),
            summary(features, top),
            threads.takeIf { it.isNotEmpty() }?.let { ThreadsArtifact(it.map(ListedThread::name)) },
            frames.takeIf { it.isNotEmpty() }?.let { ThreadInfoArtifact(Stack(it)) },
            events.takeIf { it.isNotEmpty() }?.let { EventsArtifact(it) },
        )
    }

    private fun features(top: StackFrame?): Map<String, Any?> {
        val jre = header.firstOrNull { it.startsWith("JRE version:") }
        val vm = header.firstOrNull { it.startsWith("Java VM:") }
        val vmInfo = lines.firstOrNull { it.startsWith("vm_info:") }
        val verFull = jre?.let { BUILD.find(it)?.groupValues?.get(1) } ?: vmInfo?.let { VM_INFO_JRE.find(it)?.groupValues?.get(1) }
        val build = verFull?.let { BUILD_NUMBER.find(it) }
        val platform = listOfNotNull(vm, vmInfo).firstNotNullOfOrNull { PLATFORM.find(it) }?.groupValues
        val uname = group(UNAME)
        val windows = group(WINDOWS)
        val osName = when {
            uname == "Darwin" || platform?.get(1) in setOf("bsd", "macosx") -> "OSX"
            uname == "Linux" || platform?.get(1) == "linux" -> "Linux"
            windows != null || platform?.get(1) == "windows" -> "Windows"
            else -> "Unknown"
        }
        val archName = platform?.get(2) ?: lines.firstOrNull { it.startsWith("uname:") }?.substringAfterLast(' ')
        val arch = when (archName?.lowercase()) {
            "aarch64", "arm64", "arm" -> "ARM"
            "amd64", "x86_64", "x86", "i386", "i586", "i686" -> "INTEL"
            else -> "Unknown"
        }

        val signal = header.firstNotNullOfOrNull { SIGNAL.find(it) }?.groupValues
        val internal = header.indexOfFirst { INTERNAL.containsMatchIn(it) }
        val location = header.getOrNull(internal)?.let { INTERNAL.find(it)!!.groupValues[1] }
        val reason = header.firstOrNull { it.startsWith("Native memory allocation") }
            ?: header.getOrNull(internal + 1)?.takeIf { internal >= 0 && it.isNotEmpty() && !it.startsWith("JRE version") }
            ?: header.getOrNull(internal)?.substringBefore(" (")
            ?: signal?.let { group(SI_CODE) ?: group(WIN_SIGINFO) }

        val cur = lines.firstNotNullOfOrNull { CURRENT.find(it) }?.groupValues
        val threadName = cur?.let { it[3].ifEmpty { it[2] } }
        val isNative = lines.any { it.startsWith("Current thread is native thread") } || cur?.get(4)?.contains("_thread_in_native") == true

        val (memTotal, memFree) = mb(UNIX_MEM, WIN_MEM)
        val (swapTotal, swapFree) = mb(UNIX_SWAP, WIN_SWAP)
        val memPercent = percent(memFree, memTotal)
        val swapPercent = percent(swapFree, swapTotal)
        val cpus = (group(CPU) ?: group(HOST_CORES))?.toIntOrNull()
        val load = group(LOAD)?.toDoubleOrNull()
        val heapFree = section("Heap:").mapNotNull { HEAP.find(it)?.destructured }
            .takeIf { it.isNotEmpty() }?.sumOf { (total, used) -> total.toLong() - used.toLong() }?.let { (it / 1024).toInt() }

        val args = lines.filter { it.startsWith("jvm_args:") || it.startsWith("Command Line:") }
        val stackHasJcef = frames.any { f -> f.module?.let(::isJcef) == true || f.function?.startsWith("org.cef.") == true }
        val exceptions = LinkedHashSet<String>()
        lines.forEach { line ->
            EXCEPTION_SLASHED.findAll(line).forEach { exceptions += it.groupValues[1].replace('/', '.') }
            EXCEPTION_DOTTED.findAll(line).forEach { exceptions += it.value }
        }

        return linkedMapOf(
            "verMajor" to num(verFull?.let { MAJOR.find(it) }?.groupValues?.get(1)?.toIntOrNull()),
            "verBuildMajor" to num(build?.groupValues?.get(1)?.toIntOrNull()),
            "verBuildMinor" to num(build?.groupValues?.get(2)?.toIntOrNull()),
            "verFull" to verFull,
            "isJBR" to listOfNotNull(jre, vm).any { "JBR" in it || "JetBrains" in it },
            "hasJCEF" to (stackHasJcef || section("Dynamic libraries:").any(::isJcef)),
            "stackHasJCEF" to stackHasJcef,
            "hasAgent" to args.any { "-javaagent:" in it },
            "hasOOME" to lines.any { line -> OOM_MARKS.any { it in line } },
            "isLibraryPathOverridden" to (args.any { "-Djava.library.path=" in it } ||
                lines.any { it.startsWith("LD_LIBRARY_PATH=") || it.startsWith("DYLD_LIBRARY_PATH=") }),
            "arch" to arch,
            "osName" to osName,
            "osKind" to if (osName == "Windows") windows ?: "Windows" else uname ?: "Unknown",
            "signalName" to signal?.get(1),
            "signalCode" to signal?.get(2),
            "reason" to reason,
            "sourceLocation" to location?.let { SOURCE_FILE.find(it)?.value },
            "uptimeMinutes" to num(group(ELAPSED)?.toDoubleOrNull()?.let { (it / 60).toLong() }),
            "compiledMethod" to top?.takeIf { it.kind == 'J' || it.kind == 'A' }?.function,
            "exceptions" to exceptions.joinToString(", ").ifEmpty { null },
            "heapFree" to num(heapFree),
            "systemIsVirtual" to lines.any { it.endsWith("virtualization detected") },
            // Overloaded: more runnable work than CPUs, or physical memory and swap nearly used up.
            "systemIsOverloaded" to ((load != null && cpus != null && load > cpus) ||
                (memPercent != null && memPercent < 5 && (swapPercent ?: 0) < 10)),
            "systemCpuCount" to num(cpus),
            "systemMemFree" to num(memFree?.toInt()),
            "systemMemFreePercent" to num(memPercent),
            "systemSwapFreePercent" to num(swapPercent),
            "systemMemTotal" to num(memTotal),
            "systemSwapFree" to num(swapFree),
            "systemSwapTotal" to num(swapTotal),
            "threadName" to threadName,
            "threadIsNative" to isNative,
            "threadIsCompiler" to (threadName?.contains("CompilerThread") == true || cur?.get(2)?.contains("Compiler") == true),
            "stackFunName" to top?.function,
            "stackFunKind" to top?.kind?.toString(),
            "stackFunModule" to top?.module,
            "stackFunCompiledBy" to top?.compiledBy,
            "threadsCount" to num(threads.takeIf { it.isNotEmpty() }?.size),
            "threadsStacksSize" to num(threads.takeIf { it.isNotEmpty() }?.sumOf { it.stackSize ?: 0L }),
        )
    }

    /**
     * Score 0..100 of how much the crash concerns the runtime itself: a crash in VM, Java or runtime
     * library code, an internal VM error and the vendor's own build raise it; an out-of-memory
     * error, a Java agent and an overloaded system, which point elsewhere, lower it.
     */
    private fun summary(f: Map<String, Any?>, top: StackFrame?): ExecutiveSummaryArtifact {
        if (lines.all { it.isBlank() }) return ExecutiveSummaryArtifact("Empty log: no fatal error details", 0)
        val what = f["signalName"]?.let { "$it (${f["signalCode"]})" }
            ?: f["sourceLocation"]?.let { "Internal error at $it" }
            ?: if (f["hasOOME"] == true) "Out of memory" else "Fatal error"
        val comment = listOfNotNull(
            what,
            f["reason"]?.let { "reason: $it" },
            top?.let { "top frame ${it.kind} ${listOfNotNull(it.module, it.function).joinToString(" ")}".trim() },
            f["threadName"]?.let { "thread \"$it\"" + if (f["threadIsNative"] == true) " (in native code)" else "" },
            f["verFull"]?.let { "runtime $it" + if (f["isJBR"] == true) " (JBR)" else "" },
            "${f["osName"]} ${f["arch"]}",
            (f["uptimeMinutes"] as Long?)?.takeIf { it >= 0 }?.let { "uptime $it min" },
            "out of memory".takeIf { f["hasOOME"] == true },
            "Java agent loaded".takeIf { f["hasAgent"] == true },
            "JCEF in stack".takeIf { f["stackHasJCEF"] == true },
            "system overloaded".takeIf { f["systemIsOverloaded"] == true },
        ).joinToString("; ")
        var score = 20
        score += when {
            top == null -> 0
            top.kind in "VvJjA" || top.module?.let { RUNTIME_LIBRARY.containsMatchIn(it) } == true -> 30
            else -> 10
        }
        if (f["sourceLocation"] != null) score += 20
        if (f["isJBR"] == true) score += 20
        if (f["hasOOME"] == true) score -= 20
        if (f["hasAgent"] == true) score -= 10
        if (f["systemIsOverloaded"] == true) score -= 10
        return ExecutiveSummaryArtifact(comment, score.coerceIn(0, 100))
    }

    private fun parseFrame(line: String): StackFrame? {
        NATIVE.find(line)?.destructured?.let { (kind, module, moduleOffset, function, functionOffset) ->
            return StackFrame(kind[0], function.ifEmpty { null }, hex(functionOffset), module, hex(moduleOffset), null, 0)
        }
        BARE_PC.find(line)?.let { return StackFrame(it.groupValues[1][0], null, -1, null, -1, null, 0) }
        COMPILED.find(line)?.destructured?.let { (kind, body, offset) ->
            val words = body.split(SPACES)
            val compiler = words.first().lowercase().takeIf { it in COMPILERS && words.size > 1 }
            val rest = if (compiler != null) words.drop(1) else words
            return StackFrame(kind[0], rest[0], hex(offset), rest.getOrNull(1), -1, compiler, 0)
        }
        INTERPRETED.find(line)?.destructured?.let { (function, bci, module) ->
            return StackFrame('j', function, bci.toIntOrNull() ?: -1, module.ifEmpty { null }, -1, null, 0)
        }
        STUB.find(line)?.let { return StackFrame(it.groupValues[1][0], it.groupValues[2], -1, null, -1, null, 0) }
        return null
    }

    /** Lines after the first line starting with [title], up to the next blank line. */
    private fun section(title: String): List<String> {
        val start = lines.indexOfFirst { it.startsWith(title) }
        return if (start < 0) emptyList() else lines.drop(start + 1).takeWhile { it.isNotBlank() }
    }

    private fun group(regex: Regex): String? = lines.firstNotNullOfOrNull { regex.find(it) }?.groupValues?.get(1)

    /** Total and free in MB, from the Unix form (k) or the Windows form (M). */
    private fun mb(unix: Regex, windows: Regex): Pair<Long?, Long?> {
        lines.firstNotNullOfOrNull { unix.find(it) }?.let { return it.groupValues[1].toLong() / 1024 to it.groupValues[2].toLong() / 1024 }
        lines.firstNotNullOfOrNull { windows.find(it) }?.let { return it.groupValues[1].toLong() to it.groupValues[2].toLong() }
        return null to null
    }

    private fun percent(free: Long?, total: Long?): Int? =
        if (free != null && total != null && total > 0) (free * 100 / total).toInt() else null

    private fun num(value: Int?): Int? = value ?: if (allowedNaN) null else -1
    private fun num(value: Long?): Long? = value ?: if (allowedNaN) null else -1L

    private fun stackSize(line: String): Long? = STACK.find(line)?.destructured?.let { (from, to) ->
        val size = to.toULong(16) - from.toULong(16)
        size.toLong().takeIf { to.toULong(16) >= from.toULong(16) }
    }

    private companion object {
        val SPACES = Regex("\\s+")
        val THREAD = Regex("""^(=>|\s+)(0x\p{XDigit}+)\s+(\w+)(?:\s+"(.*)")?""")
        val CURRENT = Regex("""^Current thread \((0x\p{XDigit}+)\):\s+(\w+)(?:\s+"(.*)")?(.*)$""")
        val STACK = Regex("""stack(?:\(|: )0x(\p{XDigit}+),\s*0x(\p{XDigit}+)""")
        val EVENT = Regex("""^Event: (\d+(?:\.\d+)?)\s+(?:Thread (0x\p{XDigit}+)\s+)?(.*)$""")
        val NATIVE = Regex("""^([CVv])\s+\[(.+?)\+0x(\p{XDigit}+)](?:\s+(.+?)(?:\+0x(\p{XDigit}+))?)?$""")
        val BARE_PC = Regex("""^([CVv])\s+0x\p{XDigit}+$""")
        val COMPILED = Regex("""^([JA])\s+\d+%?\s+(.+?)\s+\(\d+ bytes\)(?:\s+@\s+0x\p{XDigit}+)?(?:\s+\[0x\p{XDigit}+\+0x(\p{XDigit}+)])?""")
        val INTERPRETED = Regex("""^j\s+(\S+?)\+(\d+)(?:\s+(\S+))?$""")
        val STUB = Regex("""^([Vv])\s+(\S.*?)(?:\s+0x\p{XDigit}+)?$""")
        val COMPILERS = setOf("c1", "c2", "jvmci", "aot")
        val BUILD = Regex("""\(build ([^)]+)\)""")
        val VM_INFO_JRE = Regex(""" JRE \(([^)]+)\)""")
        val MAJOR = Regex("""^(?:1\.)?(\d+)""")
        val BUILD_NUMBER = Regex("""-b(\d+)(?:\.(\d+))?""")
        val PLATFORM = Regex("""\b(bsd|macosx|linux|windows|solaris|aix)-(\w+)""")
        val UNAME = Regex("""^uname: ?(\S+)""")
        val WINDOWS = Regex("""^(?:OS:|Host:.*,)?\s*(Windows (?:Server )?\d[\w.]*)""")
        val SIGNAL = Regex("""^([A-Z][A-Z0-9_]+) \((0x\p{XDigit}+)\) at pc=""")
        val INTERNAL = Regex("""^(?:Internal Error|Out of Memory Error) \((.+?)\), pid=""")
        val SOURCE_FILE = Regex("""[^/\\]+:\d+$""")
        val SI_CODE = Regex("""si_code: -?\d+ \(([^)]+)\)""")
        val WIN_SIGINFO = Regex("""^siginfo: \S+ \(0x\p{XDigit}+\), (.+?)(?: 0x\p{XDigit}+)?$""")
        val ELAPSED = Regex("""elapsed time: (\d+(?:\.\d+)?) seconds""")
        val UNIX_MEM = Regex("""physical (\d+)k\((\d+)k free\)""")
        val UNIX_SWAP = Regex("""swap (\d+)k\((\d+)k free\)""")
        val WIN_MEM = Regex("""physical (\d+)M \((\d+)M free\)""")
        val WIN_SWAP = Regex("""TotalPageFile size (\d+)M \(AvailPageFile size (\d+)M\)""")
        val CPU = Regex("""^CPU: ?total (\d+)""")
        val HOST_CORES = Regex("""^Host: .*?(\d+) cores""")
        val LOAD = Regex("""^load average: ?(\d+(?:\.\d+)?)""")
        val HEAP = Regex("""^ \S.*?total (\d+)K, used (\d+)K""")
        val EXCEPTION_SLASHED = Regex("""<a '([\w/$]+(?:Exception|Error))'""")
        val EXCEPTION_DOTTED = Regex("""\b(?:[a-z_$][\w$]*\.)+[A-Z][\w$]*(?:Exception|Error)\b""")
        val OOM_MARKS = listOf("OutOfMemoryError", "OutOfMemory encountered", "insufficient memory for the Java Runtime Environment")
        val RUNTIME_LIBRARY = Regex("""(?i)^(lib)?(jvm|java|awt|lwawt|awt_xawt|fontmanager|jcef)\.""")

        fun norm(hex: String) = hex.lowercase().removePrefix("0x").trimStart('0')
        fun hex(value: String): Int = value.toLongOrNull(16)?.takeIf { it <= Int.MAX_VALUE }?.toInt() ?: -1
        fun isJcef(path: String): Boolean = path.substringAfterLast('/').substringAfterLast('\\').trim().lowercase()
            .let { name -> listOf("libjcef", "jcef", "libcef", "chromium embedded framework").any { name.startsWith(it) } }
    }
}
