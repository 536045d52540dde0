package com.jetbrains.reports.model.report

/**
 * A frame of the frame tree and the key of one report whose stack holds it; turned into an [Edge]
 * once the frame is stored.
 */
data class FrameToReportEdge(
    val frame: FrameNode,
    val reportKey: String,
)
