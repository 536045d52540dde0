/*
 * Returns the stack-trace frames for a report key by delegating straight to FrameStore.
 */
package com.jetbrains.jbr.service.reports

import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.reports.model.report.Frame

class FramesService(private val frameStore: FrameStore) {
    fun getStackTrace(reportKey: String): List<Frame> = frameStore.getStackTrace(reportKey)
}
