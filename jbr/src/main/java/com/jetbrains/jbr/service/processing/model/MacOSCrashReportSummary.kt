/*
 * Holds a summary of a single macOS crash report as a data class extending Persistable. It carries
 * process, OS, timing and exception fields, plus the full plaintext report and the top frame of
 * the crashed thread.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable
import java.math.BigInteger

/**
 * timeSinceWake and isSIPEnabled are the only nullable report fields. _key is mutable and is left
 * out of JSON output while it is null.
 */
data class MacOSCrashReportSummary(
    val processName: String,
    val processPath: String,
    val identifier: String,
    val version: String,
    val codeType: String,
    val isProcessUnderRosetta: Boolean,
    val parentProcess: String,
    val captureTime: String,
    val osVersion: String,
    val osBuild: String,
    val timeAwakeSinceBoot: BigInteger,
    val timeSinceWake: BigInteger?,
    val isSIPEnabled: Boolean?,
    val crashedThread: String,
    val exceptionType: String,
    val exceptionCodes: String,
    val exceptionSubtype: String,
    val exceptionSubtypeCode: String,
    val terminationReason: String,
    /**
     * Plaintext representation of the crash report
     */
    val textRepresentation: String,
    /**
     * Represents the top frame of the crashed thread
     */
    val topFrame: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override var _key: String? = null
) : Persistable()
