/*
 * Returns a report's text summary by passing the key straight to MacOSReportsStore, without
 * caching it.
 */
package com.jetbrains.jbr.service.reports

import com.jetbrains.jbr.database.store.MacOSReportsStore

class MacOSProcessCrashService(private val macOSReportsStore: MacOSReportsStore) {
    fun getTextRepresentation(reportKey: String): String {
        return macOSReportsStore.getTextSummary(reportKey)
    }
}
