/*
 * Immutable data holder for macOS version details, with equality and copy coming from the data
 * class.
 */
package com.jetbrains.jbr.service.processing.model

data class MacOSVersion(
        val build : String,
        val isEmbedded : Boolean,
        val releaseType : String,
        val train : String
)
