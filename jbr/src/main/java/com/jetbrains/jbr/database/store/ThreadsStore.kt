/*
 * Links a report document in features to thread-name documents in threads, with one edge per
 * distinct name carrying how often that name occurs in the report. storeThreadsForReport counts
 * the names, then storeThreadName finds or creates each thread document and adds a featureToThread
 * edge. getThreadNames follows those edges back to names.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.report.ThreadEdge
import com.jetbrains.reports.model.report.Threads

class ThreadsStore(private val db: ArangoDatabase) {
    fun storeThreadsForReport(reportKey: String, threads: Threads) {
        val reportId = "features/$reportKey"
        // For example, names [main, worker, worker] gives {main=1, worker=2}, so two edges are
        // added, with counts 1 and 2.
        val threadsMap = threads.names.groupingBy { it }.eachCount()
        for ((threadName, counter) in threadsMap) {
            storeThreadName(reportId, threadName, counter)
        }
    }

    /**
     * reportId is the full id, "features/<key>". Because the filter tests membership, each linked
     * thread is returned once even if several edges point to it.
     */
    fun getThreadNames(reportId: String): List<String> {
        val threadsQuery = """
            for t in threads
                filter t._id in (for f in featureToThread filter f._from == @reportId return f._to)
            return t.name""".trimIndent()
        return db.query(threadsQuery, String::class.java, mapOf("reportId" to reportId)).toList()
    }

    private fun storeThreadName(reportId: String, threadName: String, count: Int) {
        // Upsert by name creates the document if it is missing and otherwise leaves it unchanged
        // through an empty update. NEW is the resulting document either way, so its _id is always
        // returned.
        val addThreadNameQuery = """
            upsert { name: @threadName }
            insert { name: @threadName }
            update { } into threads
            options { overwriteMode: "ignore" }
            let inserted = NEW
            return inserted._id""".trimIndent()
        val threadId = db.query(
            addThreadNameQuery, String::class.java, mapOf(
                "threadName" to threadName
            )
        ).next()
        db.graph("FeatureToThreadName").edgeCollection("featureToThread")
            .insertEdge(ThreadEdge(reportId, threadId!!, count))
    }
}
