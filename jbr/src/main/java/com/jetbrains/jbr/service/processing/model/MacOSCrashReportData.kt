/*
 * Carries the fields of a macOS crash report as one immutable value, with generated equality,
 * hashing, copying and string form.
 */
package com.jetbrains.jbr.service.processing.model

import java.math.BigInteger

/**
 * Only timeSinceWake and isSIPEnabled accept null, so every other field must be given; both time
 * counters are BigInteger, which has no fixed upper bound.
 */
data class MacOSCrashReportData(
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
  val topFrame: String,
)
