/*
 * Builds a human-readable text rendering of a macOS crash report and returns it together with the
 * report's key fields as a summary object. translateCrash drives everything. It writes the header
 * fields taken from report.toReportData() as label/value lines aligned by fill. Then come
 * application specific information and VM region info, then every thread formatted through
 * translateThread and getThreadTitle, and finally a register dump of the first thread marked as
 * triggered, built with register. Thread text goes into its own builder and is appended after the
 * header text. The object keeps no state between calls.
 */
package com.jetbrains.jbr.service.processing

import com.jetbrains.jbr.service.processing.model.MacOSBinaryImage
import com.jetbrains.jbr.service.processing.model.MacOSCrashReport
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary
import com.jetbrains.jbr.service.processing.model.MacOSThread
import java.math.BigInteger

object MacOSProcessCrashTranslation {

    /**
     * Width of the label column, counting the colon, used by fill.
     */
    private const val LEFT_SIZE = 25

    /**
     * Appends a colon and pads to LEFT_SIZE. "Process" (7 chars) gets 25-7-1 = 17 spaces, so label
     * plus colon plus spaces is 25 chars. Labels of 25 or more chars, such as "Application
     * Specific Information", get no padding.
     */
    private fun fill(value: String): String {
        val spaceCount = if (LEFT_SIZE > value.length) LEFT_SIZE - value.length - 1 else 0
        return "$value:${" ".repeat(spaceCount)}"
    }


    fun translateCrash(report: MacOSCrashReport): MacOSCrashReportSummary {

        // Header lines and most summary fields come from this derived data, while asi,
        // vmregioninfo, threads and usedImages are read straight from the report.
        val data = report.toReportData()

        val sb = StringBuilder()

        sb.append(fill("Process"))
        sb.append(data.processName)
        sb.append("\n")

        sb.append(fill("Path"))
        sb.append(data.processPath)
        sb.append("\n")

        sb.append(fill("Identifier"))
        sb.append(data.identifier)
        sb.append("\n")

        sb.append(fill("Version"))
        sb.append(data.version)
        sb.append("\n")

        sb.append(fill("Code Type"))
        sb.append(data.codeType)
        sb.append("\n")

        sb.append(fill("Launched under Rosetta"))
        sb.append(data.isProcessUnderRosetta)
        sb.append("\n")

        sb.append(fill("Parent Process"))
        sb.append(data.parentProcess)
        sb.append("\n")

        sb.append("\n")
        sb.append(fill("Date/Time"))
        sb.append(data.captureTime)
        sb.append("\n")
        sb.append(fill("OS Version"))
        sb.append(data.osVersion)
        sb.append("\n")
        sb.append(fill("OS Version with build"))
        sb.append(data.osBuild)
        sb.append("\n")

        sb.append("\n")
        sb.append(fill("Time awake since boot"))
        sb.append(data.timeAwakeSinceBoot)
        sb.append("\n")
        sb.append(fill("Time since wake"))
        sb.append(data.timeSinceWake)
        sb.append("\n")

        sb.append("\n")
        sb.append(fill("SIP enabled"))
        sb.append(data.isSIPEnabled)
        sb.append("\n")

        sb.append("\n")
        sb.append(fill("Exception Type"))
        sb.append(data.exceptionType)
        sb.append("\n")
        sb.append(fill("Exception Subtype"))
        sb.append(data.exceptionSubtype)
        sb.append("\n")
        sb.append(fill("Exception Subtype Code"))
        sb.append(data.exceptionSubtypeCode)
        sb.append("\n")

        sb.append(fill("Exception Codes"))
        sb.append(data.exceptionCodes)
        sb.append("\n")

        sb.append("\n")
        sb.append(fill("Termination Reason"))
        sb.append(data.terminationReason)
        sb.append("\n")


        sb.append("\n")
        // The section is written only when the map has entries. Each key is printed with its list
        // of values joined by single spaces, followed by two blank lines.
        if (report.asi.isNotEmpty()) {
            sb.append(fill("Application Specific Information"))
            sb.append("\n")
            report.asi.entries.forEach {
                sb.append("${it.key}: ${it.value.joinToString(" ")}\n")
            }
            sb.append("\n")
            sb.append("\n")
        }


        sb.append(fill("VM Region Info"))
        sb.append(report.vmregioninfo)
        sb.append("\n")


        sb.append("\n")
        // The list index becomes the thread number in each title, and frames resolve their images
        // against report.usedImages.
        val threadsRepresentation = report.threads.mapIndexed { index, thread ->
            translateThread(thread, index, report.usedImages)
        }
        // triggered is a nullable Boolean, so only an explicit true counts as crashed, and the
        // first such thread is picked.
        val crashedThread = report.threads.firstOrNull { it.triggered == true }
        // Uses the widest module name over all threads, or 0 when there are no threads, so the
        // module column lines up across the whole report. For example, a longest name of 22 chars
        // pads every module to 38.
        val maxModuleStringLength =
            threadsRepresentation.maxOfOrNull { it.maxModuleStringLength } ?: 0
        val modulePadEnd = maxModuleStringLength + 16
        val threadsSb = StringBuilder()
        threadsRepresentation.forEach {
            threadsSb.append(it.title)
            threadsSb.append("\n")
            it.frames.forEach {
                threadsSb.append(it.frameNumber)
                threadsSb.append(it.module.padEnd(modulePadEnd, ' '))
                threadsSb.append(" ")
                threadsSb.append(it.offset)
                threadsSb.append(" ")
                threadsSb.append(it.functionAndOffset)
                threadsSb.append("\n")
            }
            threadsSb.append("\n")
        }


        // The register dump is written only when some thread is marked as triggered.
        if (crashedThread != null) {
            threadsSb.append("Crashed thread: ${crashedThread.name}\n")
            val threadState = crashedThread.threadState
            if (threadState !== null) {
                val flavor = threadState.flavor ?: "N/A"

                threadsSb.append("Flavor: $flavor\n")
                // General registers are labelled by their position in the list and printed in hex,
                // for example x0: 0x1f.
                threadState.x.forEachIndexed { i, r ->
                    val value = "0x${r.value.toString(16)}"
                    threadsSb.append("x$i: $value\n")
                }
                // register returns null when a map lacks a "value" entry, so that register's line
                // is left out.
                register("fp", threadState.fp)
                    ?.let { threadsSb.append(it) }
                register("lr", threadState.lr)
                    ?.let { threadsSb.append(it) }
                register("sp", threadState.sp)
                    ?.let { threadsSb.append(it) }
                register("pc", threadState.pc)
                    ?.let { threadsSb.append(it) }
                register("cpsr", threadState.cpsr)
                    ?.let { threadsSb.append(it) }
                register("far", threadState.far)
                    ?.let { threadsSb.append(it) }
                threadState.esr?.let { threadsSb.append("esr: ${it.value} ${it.description}") }
            }

            threadsSb.append("\n\n")
        }

        // The header text comes first and the thread and register text follows it.
        val textRepresentation = sb.toString() + threadsSb

        // Arguments are positional, so their order has to match the constructor's parameter order.
        return MacOSCrashReportSummary(
            data.processName,
            data.processPath,
            data.identifier,
            data.version,
            data.codeType,
            data.isProcessUnderRosetta,
            data.parentProcess,
            data.captureTime,
            data.osVersion,
            data.osBuild,
            data.timeAwakeSinceBoot,
            data.timeSinceWake,
            data.isSIPEnabled,
            data.crashedThread,
            data.exceptionType,
            data.exceptionCodes,
            data.exceptionSubtype,
            data.exceptionSubtypeCode,
            data.terminationReason,
            textRepresentation,
            data.topFrame
        )

    }

    /**
     * Turns each frame into printable columns and records the longest module name, which
     * translateCrash uses for alignment.
     */
    private fun translateThread(
        thread: MacOSThread,
        threadNumber: Int,
        images: List<MacOSBinaryImage>
    ): MacOSThreadRepresentation {
        val frames = thread.frames.mapIndexed { index, frame ->
            val image = images.getOrNull(frame.imageIndex.toInt())
            // The address is the image base plus the frame offset, both in hex. For example, base
            // 0x100000 plus offset 0x20 gives "0x100020". An image index outside usedImages yields
            // "???".
            val imageOffset = if (image != null) {
                "0x${(image.base.toBigInteger() + frame.imageOffset).toString(16)}"
            } else {
                "???"
            }
            val imageName = image?.name ?: "???"
            // The frame number is left-justified in 4 columns, so 7 becomes "7   ".
            val frameNumber = String.format("%-4s", index.toString())
            val function = frame.symbol
            val functionAndOffset = if (function != null)  "$function + ${frame.symbolLocation}" else "???"
            MacOSFrameRepresentation(frameNumber, imageName, imageOffset, functionAndOffset)
        }

        // This is the widest module name in this thread only, and translateCrash takes the maximum
        // over all threads.
        val maxModuleStringLength = frames.maxOfOrNull { it.module.length } ?: 0

        return MacOSThreadRepresentation(
            getThreadTitle(thread, threadNumber),
            frames,
            maxModuleStringLength,
        )
    }

    /**
     * Produces titles like "Thread 0 Crashed:: name Dispatch queue: q". A null name leaves the
     * text ending at ":: ", and the queue part appears only when a queue is present.
     */
    private fun getThreadTitle(thread: MacOSThread, threadNumber: Int): String {
        val sb = StringBuilder()
        sb.append("Thread $threadNumber")
        if (thread.triggered == true) {
            sb.append(" Crashed")
        }
        sb.append(":: ")
        sb.append(thread.name ?: "")

        thread.queue?.let { sb.append(" Dispatch queue: $it") }

        return sb.toString()
    }

    /**
     * Reads the "value" and "description" entries of the map. The description is printed after
     * three spaces, or left empty when missing.
     */
    private fun register(name: String, map: Map<String, BigInteger>): String? {
        val value = map["value"] ?: return null
        val description = map["description"] ?: ""
        return "$name: 0x${value.toString(16)}   $description\n"
    }

}
