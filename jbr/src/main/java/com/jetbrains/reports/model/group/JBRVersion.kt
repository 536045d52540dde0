package com.jetbrains.reports.model.group

/**
 * A runtime version "major.buildMajor.buildMinor", such as 17.1087.11.
 */
data class JBRVersion(
    val major: Int,
    val buildMajor: Int,
    val buildMinor: Int,
) {
    companion object {
        /**
         * Parses "17.1087.11". A part that is missing or not a number is -1, so the "<empty>"
         * bounds of a group without reports give -1.-1.-1.
         */
        fun valueOf(version: String): JBRVersion {
            val parts = version.split(".")
            return JBRVersion(
                parts.getOrNull(0)?.toIntOrNull() ?: -1,
                parts.getOrNull(1)?.toIntOrNull() ?: -1,
                parts.getOrNull(2)?.toIntOrNull() ?: -1,
            )
        }
    }
}
