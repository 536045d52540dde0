/*
 * Checks the exception-analyzer commands against the stub server's data. ea-issues and
 * ea-new-reports run through App. A directly built ExceptionAnalyzer client is checked for
 * surviving a server restart. App and the Database handle share one config, so a row inserted
 * through Database is what the commands read.
 */
package com.jetbrains.jbr

import com.intellij.sisyphus.api.Issue
import com.intellij.sisyphus.api.Issues
import com.intellij.sisyphus.api.IssuesService
import com.intellij.sisyphus.api.Report
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.service.ea.ExceptionAnalyzer
import com.jetbrains.jbr.stubs.servers.EaServer
import com.jetbrains.reports.model.report.Features
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 7 on stubs/servers/data/ea.json: assignees 101 and 102 of the secret jbr-ea. */
class ExceptionAnalyzerTest {
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)

    @Test
    fun `assignees' fixed issues of the project come newest first`() {
        // 1003 is another project, 1004 not fixed, 1005 someone else's
        assertEquals(listOf(1002, 1001), (app.run("ea-issues", emptyList()) as List<*>).map { (it as Issue).id })
    }

    @Test
    fun `new reports leave out those before 2023 and those stored`() {
        // Storing report 5003 in features is what makes ea-new-reports skip it. Only 5001 remains
        // once both the stored and the dated cases are dropped.
        Database(cfg).db().collection("features").insertDocument(Features(_key = "5003"))
        assertEquals(listOf(5001), (app.run("ea-new-reports", listOf("1001")) as List<*>).map { (it as Report).id })
    }

    @Test
    fun `a session the server no longer knows is renewed by a new login`() {
        val data = Path.of("../stubs/servers/data/ea.json")
        // The same request object goes to both servers, so the two answers can be compared
        // directly.
        val request = Issues.AssignedIssuesRequest.newBuilder().setAssigneeId(101).setFixed(true).build()
        // Port 0 lets the stub pick a free port. It is read back below to restart on the same
        // address, so the analyzer's url stays valid.
        val first = EaServer("127.0.0.1", 0, data, "token").start()
        // The analyzer is built once. The restarted server does not know its old session, so the
        // second call only succeeds if the analyzer logs in again.
        val analyzer = ExceptionAnalyzer(first.url, "token")
        val issues = analyzer.call(IssuesService.ASSIGNED, request)
        first.close()
        Thread.sleep(2100) // past the pool's check of idle connections, so the closed one is not reused
        // use closes the second server even when the assertion fails.
        EaServer("127.0.0.1", first.port, data, "token").start().use {
            assertEquals(issues, analyzer.call(IssuesService.ASSIGNED, request))
        }
    }
}
