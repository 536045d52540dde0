/*
 * Tests saved searches end to end through App.run commands. It seeds three features documents and
 * a user, then queues one valid search and one invalid search. It starts run-queue on a daemon
 * thread and polls each task until it reaches a final status. It then checks the results, the v2
 * view and the user's task list. It also checks that removeTaskEdges leaves the page and edge
 * collections empty.
 */
package com.jetbrains.jbr

import com.jetbrains.entity.request.SearchResult
import com.jetbrains.entity.request.SearchTask
import com.jetbrains.entity.response.SearchResultV2
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.database.store.SavedSearchesStore
import com.jetbrains.reports.model.report.Features
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 9: saved searches through the SQS stand-in. */
class SearchQueueTest {
    /**
     * StandIns numbers each database name from a shared counter, so this instance's documents meet
     * no other test's data.
     */
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)

    /**
     * Polls every 200 ms and stops when the status is in [done] or after 30 s. On timeout it still
     * returns the last result, so the assertion shows the status seen.
     */
    private fun awaitStatus(key: String, vararg done: String): SearchResult {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val result = app.run("search-result", listOf(key)) as SearchResult
            if (result.task.status in done || System.currentTimeMillis() > deadline) return result
            Thread.sleep(200)
        }
    }

    @Test
    fun `queued search is run by the queue runner and its result shown`() {
        val features = Database(cfg).db().collection("features")
        features.insertDocument(Features(_key = "1", isJBR = true, reportedAt = 1))
        features.insertDocument(Features(_key = "2", isJBR = false, reportedAt = 2))
        features.insertDocument(Features(_key = "3", isJBR = true, reportedAt = 3))
        app.run("user-create", listOf("u1", "User One"))

        val task = app.run("queue-search", listOf("u1", "features { isJBR eq true }")) as SearchTask
        assertEquals("queued" to "u1", task.status to task.createdBy)
        val wrong = app.run("queue-search", listOf("u1", "features { noSuchField eq 1 }")) as SearchTask

        // runQueue loops for ever (while (true), exceptions logged): it runs in a daemon thread for the rest of the JVM
        thread(isDaemon = true) { app.run("run-queue", emptyList()) }

        val result = awaitStatus(task._key!!, "completed", "error")
        // Only features 1 and 3 have isJBR true, so two reports are expected.
        assertEquals("completed" to 2, result.task.status to result.task.resultCount)
        assertEquals(listOf("1", "3"), result.reports.map { it._key }.sortedBy { it })
        val v2 = app.run("search-result-v2", listOf(task._key!!)) as SearchResultV2
        assertEquals(result.reports.map { it._key }, v2.reports.map { it._key })
        assertEquals("error", awaitStatus(wrong._key!!, "completed", "error").task.status)
        assertEquals(setOf(wrong._key, task._key), (app.run("searches", listOf("u1")) as List<*>).map { (it as SearchTask)._key }.toSet())

        val db = Database(cfg).db()
        SavedSearchesStore(db).removeTaskEdges(result.task)
        assertEquals(emptyList(), db.query("for p in savedSearchPage return p._key", String::class.java).toList())
        assertEquals(emptyList(), db.query("for e in pageToFeatures return e._key", String::class.java).toList())
    }
}
