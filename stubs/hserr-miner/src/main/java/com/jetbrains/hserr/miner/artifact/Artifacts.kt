// Stand-in for the outside hs_err miner library, written for this project from what its callers
// use: the artifacts that HsErrLog.getArtifact returns.
package com.jetbrains.hserr.miner.artifact

/** Something the miner extracted from a fatal error log. */
sealed interface Artifact

/**
 * The log's features keyed by the stored field names of the report features (`verMajor`,
 * `osName`, `stackFunName`, ...). Every key is always present. Values are Int, Long, Boolean or
 * String?; unknown numbers are -1 (or null when the log was read with allowedNaN), unknown text is
 * null, except `osName`/`osKind`/`arch`, which are "Unknown".
 */
data class FeatureVectorArtifact(val features: Map<String, Any?>) : Artifact

/** A one-line account of the crash and how much it concerns the runtime (0..100). */
data class ExecutiveSummaryArtifact(val comment: String, val attentionScore: Int) : Artifact

/** Names of the threads the log lists (Java threads, then other threads), in log order. */
data class ThreadsArtifact(val names: List<String>) : Artifact

/** The crashed thread. */
data class ThreadInfoArtifact(val stack: Stack) : Artifact

/** Frames top first. */
data class Stack(val frames: List<StackFrame>)

/**
 * One frame line. [kind] is the log's frame letter (J, A, j, V, v, C). Offsets are -1 when the
 * line has none: [functionOffset] is the byte offset after the symbol (native), the bytecode index
 * (interpreted) or the offset into the compiled code (compiled). [module] is the library, or the
 * Java module for Java frames. [compiledBy] is the compiler of a compiled frame (c1, c2, ...).
 * [number] is the depth from the bottom of the stack, so the top frame has the highest number.
 */
data class StackFrame(
    val kind: Char,
    val function: String?,
    val functionOffset: Int,
    val module: String?,
    val moduleOffset: Int,
    val compiledBy: String?,
    val number: Int,
)

/** Event lines of every event section of the log. */
data class EventsArtifact(val events: List<JVMEvent>) : Artifact

/**
 * One `Event:` line. [time] is seconds since start; [threadName] is the name of the thread the line
 * names by address (the address itself when the log doesn't list that thread, null when the line
 * names none); [message] is the rest of the line.
 */
data class JVMEvent(val time: Double, val threadName: String?, val message: String)
