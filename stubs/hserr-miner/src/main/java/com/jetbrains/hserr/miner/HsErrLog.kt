// Stand-in for the outside hs_err miner library, written for this project from its callers: a
// parser of JVM fatal error logs (hs_err_pid files) that computes each artifact from the log text.
package com.jetbrains.hserr.miner

import com.jetbrains.hserr.miner.artifact.Artifact
import kotlin.reflect.KClass

/**
 * A parsed JVM fatal error log. Blank [text] gives a log of unknowns (a feature vector and a
 * summary, no threads, frames or events); other text that bears none of the marks of such a log
 * throws IllegalArgumentException.
 *
 * [asTesting]: a line of the crashed thread's frame listing that can't be read throws instead of
 * being skipped. [allowedNaN]: unknown numeric features are null instead of -1.
 */
class HsErrLog(text: String, asTesting: Boolean = false, allowedNaN: Boolean = false) {
    private val artifacts: Map<KClass<out Artifact>, Artifact>

    init {
        val lines = text.lines().map { it.trimEnd() }
        require(text.isBlank() || lines.any { line -> MARKS.any { it in line } }) {
            "Not a JVM fatal error log"
        }
        artifacts = LogParser(lines, asTesting, allowedNaN).artifacts().associateBy { it::class }
    }

    /** The artifact of that type, or null when the log holds nothing for it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Artifact> getArtifact(type: KClass<T>): T? = artifacts[type] as T?

    private companion object {
        val MARKS = listOf(
            "A fatal error has been detected by the Java Runtime Environment",
            "There is insufficient memory for the Java Runtime Environment",
            "# JRE version:", "T H R E A D", "S Y S T E M", "Current thread (",
        )
    }
}
