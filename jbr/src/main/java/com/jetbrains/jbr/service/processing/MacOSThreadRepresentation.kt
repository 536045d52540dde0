/*
 * Holds a formatted thread's title, its frame rows and its widest module name.
 */
package com.jetbrains.jbr.service.processing

data class MacOSThreadRepresentation(
    val title: String,
    val frames: List<MacOSFrameRepresentation>,
    val maxModuleStringLength: Int,
)
