/*
 * Reads and inserts LogSummary documents in the summary collection, either singly or as a batch
 * lookup keyed by document key.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.Database
import com.jetbrains.reports.model.report.LogSummary

class LogSummaryStore(private val db: ArangoDatabase) {

    fun getSummary(key: String): LogSummary {
        return db.collection("summary").getDocument(key, LogSummary::class.java)
    }

    fun getSummary(ids: Set<String>): Map<String, LogSummary> {
        // Requested keys with no stored document do not appear in the returned map.
        return db.collection("summary").getDocuments(ids, LogSummary::class.java).documents.associateBy { it._key }
    }

    fun saveLogSummary(summary: LogSummary) {
        db.collection("summary").insertDocument(summary, Database.defaultWriteOpts)
    }

}
