/*
 * Parses .ips crash text whose first line is a metadata JSON object and whose remainder is the
 * crash JSON, then hands the crash to MacOSProcessCrashTranslation to build the summary.
 */
package com.jetbrains.jbr.service.processing

import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.service.processing.model.IPSMetadata
import com.jetbrains.jbr.service.processing.model.MacOSCrashReport
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary

/**
 * Service responsible for processing of .ips macOS crash reports
 */
object MacOSCrashProcessor {

    fun processCrash(text: String): MacOSCrashReportSummary? {
        val split = text
            .splitToSequence("\r\n", "\n", "\r", limit = 2)
            .toList()
        // With limit = 2 the text splits only at its first line break, and text without one
        // returns null.
        if (split.size != 2) {
            return null
        }

        val metadataJson = split[0]
        val metadata = Utils.jsonMapper.readValue(metadataJson, IPSMetadata::class.java)

        val crashJson = split[1]
        val crash = Utils.jsonMapper.readValue(crashJson, MacOSCrashReport::class.java)

        return MacOSProcessCrashTranslation.translateCrash(crash!!)
    }
}
