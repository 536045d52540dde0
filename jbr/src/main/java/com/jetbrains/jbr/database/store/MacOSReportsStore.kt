/*
 * Saves macOS crash report summaries and their IPS metadata to two separate collections, and reads
 * back a report's stored text representation by key.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.service.processing.model.IPSMetadata
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary

class MacOSReportsStore(private val db: ArangoDatabase) {

    fun saveSummary(summary: MacOSCrashReportSummary) {
        db.collection("macOsCrashReports").insertDocument(summary, Database.defaultWriteOpts)
    }

    fun saveMetadata(metadata: IPSMetadata) {
        db.collection("macOsCrashMetadata").insertDocument(metadata, Database.defaultWriteOpts)
    }

    fun getTextSummary(reportKey: String): String {
        // Returns only the textRepresentation field; since _key is unique, at most one row
        // matches, and next() takes it.
        val query = """
for f in macOsCrashReports
    filter f._key == @key
    return f.textRepresentation
""".trimIndent()
        val bindVars = mapOf(
            "key" to reportKey
        )
        return db.query(query, String::class.java, bindVars).next()
    }

}
