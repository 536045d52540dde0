/*
 * Saves raw reports into the reports collection and checks which keys already exist in the
 * features collection.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.Database
import com.jetbrains.reports.model.ea.Report

class ReportsStore(private val db: ArangoDatabase) {
    fun saveReport(report: Report) {
        db.collection("reports").insertDocument(report, Database.defaultWriteOpts)
    }

    /**
     * Returns only those input keys that have a features document with that _key; missing keys are
     * dropped.
     */
    fun filterExistingReportsKeys(keys: List<String>): List<String> {
        return db
            .query(
                """for f in features
    filter f._key in @keys
return f._key""",
                String::class.java,
                mapOf("keys" to keys),
            )
            .toList()
    }
}
