/*
 * Holds a macOS crash report read from JSON with Jackson and flattens it into a
 * MacOSCrashReportData summary. Properties marked Nulls.DEFAULT carry empty defaults for when the
 * JSON holds null. Private computed properties derive each summary value on every read: they put
 * "N/A" in place of absent bundle info, format the parent process and OS build, and find the
 * thread flagged as triggered. toReportData reads all of them at once, and it looks up the
 * triggered thread twice, once for its shortened name and once for its top frame.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.math.BigInteger

/**
 * macOS crash report JSON.
 */
data class MacOSCrashReport(
  @JsonSetter(nulls = Nulls.DEFAULT) val asi: Map<String, List<String>> = emptyMap(),
  @JsonSetter(nulls = Nulls.SKIP) val bundleInfo: MacOSBundleInfo?,
  val captureTime: String,
  val coalitionID: String,
  val coalitionName: String,
  val cpuType: String,
  @JsonSetter(nulls = Nulls.DEFAULT)  val crashReporterKey: String  = "",
  val DTAppStoreToolsBuild: String?,
  val exception: MacOSProcessException,
  @JsonSetter(nulls = Nulls.DEFAULT)  val faultingThread: String = "",
  val incident: String,
  val isCorpse: Boolean,
  @JsonSetter(nulls = Nulls.DEFAULT)  val isNonFatal: String = "",
  @JsonSetter(nulls = Nulls.DEFAULT)  val isSimulated: String =  "",
  val modelCode: String,
  val osVersion: MacOSVersion,
  val parentPid: Long,
  val parentProc: String,
  val pid: Long,
  val procLaunch: String,
  val procName: String,
  val procPath: String,
  val procRole: String,
  @JsonSetter(nulls = Nulls.SKIP) val storeInfo: MacOSStoreInfo?,
  @JsonSetter(nulls = Nulls.SKIP)  val termination: MacOSProcessTermination?,
  @JsonSetter(nulls = Nulls.DEFAULT) val threads: List<MacOSThread>  = emptyList(),
  val translated: Boolean,
  val uptime: BigInteger,
  @JsonSetter(nulls = Nulls.DEFAULT) val usedImages: List<MacOSBinaryImage>  = emptyList(),
  @JsonSetter(nulls = Nulls.DEFAULT) val vmSummary: String  = "",
  @JsonSetter(nulls = Nulls.DEFAULT) val vmregioninfo: String  =  "",
  @JsonSetter(nulls = Nulls.SKIP) val wakeTime: BigInteger?,
  @JsonSetter(nulls = Nulls.SKIP) val sip: String?,
  @JsonSetter(nulls = Nulls.SKIP) val version: Long?
) {
  private val processName: String get() = procName
  private val path: String get() = procPath
  // Both bundle fields fall back to "N/A" when bundleInfo is null or the key it holds is null.
  private val identifier: String get() = bundleInfo?.CFBundleIdentifier ?: "N/A"
  private val bundleVersion: String get() = bundleInfo?.CFBundleVersion ?: "N/A"
  private val codeType: String get() = cpuType
  private val isProcessUnderRosetta: Boolean get() = translated
  // For example, parentProc "launchd" with parentPid 1 gives "launchd [1]".
  private val parentProcess: String get() = "$parentProc [$parentPid]"
  private val osVersionTrain: String get() = this.osVersion.train
  private val osBuild: String get() = "${this.osVersion.train} (${this.osVersion.build})"
  private val timeAwakeSinceBoot: BigInteger get() = uptime
  private val timeSinceWake: BigInteger? get() = wakeTime
  // This is null when sip is absent, true only for the exact string "enabled", and false for any
  // other value.
  private val isSIPEnabled: Boolean? get() = sip?.let { it == "enabled" }
  // Only the first thread whose triggered flag is true counts; a missing thread or a null name
  // becomes "N/A".
  private val crashedThread: String get() = trimThreadName(threads.firstOrNull { it.triggered == true }?.name)

  // Numbered JVM thread names collapse to their shared prefix, so reports from different workers
  // of one pool read the same; any other name is returned unchanged.
  private fun trimThreadName(value: String?): String {
    if(value == null) return "N/A"

    // Java platform
    return when{
      // The suffix is trimmed, so "Java: ApplicationImpl pooled thread 12" gives "12", which is
      // all digits.
      value.startsWith(APP_POOLED_THREAD_NAME) -> {
        val suffix = value.substring(APP_POOLED_THREAD_NAME.length).trim()
        if (suffix.all { it.isDigit() }) {
          "Java: ApplicationImpl pooled thread"
        } else {
          value
        }
      }
      value.startsWith(DISPATCHED_THREAD_NAME) -> {
        val suffix = value.substring(DISPATCHED_THREAD_NAME.length).trim()
        // A worker name needs a dash followed by digits, as in "Java: DefaultDispatcher-worker-5",
        // whose suffix is "-5".
        if (suffix[0] == '-' && suffix.substring(1).all { it.isDigit() }) {
          "Java: DefaultDispatcher-worker"
        } else {
          value
        }
      }
      value.startsWith(JAVA_GC_THREAD_NAME) -> {
        // This suffix is not trimmed, so "Java: GC Thread# 3" keeps its space, fails the digit
        // check and is returned unchanged.
        val suffix = value.substring(JAVA_GC_THREAD_NAME.length)
        if (suffix.all { it.isDigit() }) {
          "Java: GC Thread#"
        } else {
          value
        }
      }
      value.startsWith(JAVA_G1_THREAD_NAME) -> {
        val suffix = value.substring(JAVA_G1_THREAD_NAME.length)
        if (suffix.all { it.isDigit() }) {
          "Java: G1 Conc#"
        } else {
          value
        }
      }

      else -> value
    }
  }

  private val exceptionType: String get() = exception.type
  private val exceptionCodes: String get() = exception.codes
  private val exceptionSubtype: String get() = exception.subtype
  // This keeps the text before the first " at", so "ABC at 0x10" gives "ABC"; a subtype with no "
  // at" gives "".
  private val exceptionSubtypeCode: String get() = if(exception.subtype.isEmpty()) "" else {
    val atIndex = exception.subtype.indexOf(" at")
    if (atIndex != -1) {
      exception.subtype.substring(0, atIndex)
    } else {
      ""
    }
  }

  // When termination is null, string templates print "Namespace null, Code null".
  private val terminationReason: String get() = "Namespace ${termination?.namespace}, Code ${termination?.code}"
  // This gives the symbol of frame 0 of the triggered thread, or "N/A" when there is no such
  // thread or its frames are null or empty.
  private val topFrame: String get() = threads.firstOrNull { it.triggered == true }?.frames?.let { frames ->
    if (frames.isNotEmpty()) {
      frames[0].symbol
    } else null
  } ?: "N/A"

  fun toReportData(): MacOSCrashReportData {
    return MacOSCrashReportData(
      processName = this.processName,
      processPath = this.path,
      identifier = this.identifier,
      version = this.bundleVersion,
      codeType = this.codeType,
      isProcessUnderRosetta = this.isProcessUnderRosetta,
      parentProcess = this.parentProcess,
      captureTime = this.captureTime,
      osVersion = this.osVersionTrain,
      osBuild = this.osBuild,
      timeAwakeSinceBoot = this.timeAwakeSinceBoot,
      timeSinceWake = this.timeSinceWake,
      isSIPEnabled = this.isSIPEnabled,
      crashedThread = this.crashedThread,
      exceptionType = this.exceptionType,
      exceptionCodes = this.exceptionCodes,
      exceptionSubtype = this.exceptionSubtype,
      exceptionSubtypeCode = this.exceptionSubtypeCode,
      terminationReason = this.terminationReason,
      topFrame = this.topFrame
    )
  }

  // trimThreadName checks these prefixes in this order, and the first one that matches decides the
  // result.
  companion object{
    private const val APP_POOLED_THREAD_NAME = "Java: ApplicationImpl pooled thread"
    private const val DISPATCHED_THREAD_NAME = "Java: DefaultDispatcher-worker"
    private const val JAVA_GC_THREAD_NAME = "Java: GC Thread#"
    private const val JAVA_G1_THREAD_NAME = "Java: G1 Conc#"
  }
}
