// Checks the exception analyzer stand-in through the client library's Rpc parsers, over the same
// HTTP exchange as the program's ExceptionAnalyzer (Bearer login, session cookie, octet-stream).
package com.jetbrains.jbr.stubs.servers

import com.intellij.sisyphus.api.Issues
import com.intellij.sisyphus.api.IssuesService
import com.intellij.sisyphus.api.Reports
import com.intellij.sisyphus.api.ReportsService
import com.intellij.sisyphus.api.Rpc
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.impl.client.HttpClients

class EaServerTest {
    private val client = HttpClients.custom()
        .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()).build()

    private fun login(url: String, token: String): Int =
        client.execute(HttpPost("$url/pluginApi/login").apply { setHeader("Authorization", "Bearer $token") })
            .use { it.statusLine.statusCode }

    private fun <Q, R> call(url: String, rpc: Rpc<Q, R>, request: Q): Pair<Int, R?> {
        val post = HttpPost("$url/pluginApi/${rpc.serviceName}/${rpc.name}")
        post.setHeader("Content-Type", "application/octet-stream")
        post.entity = ByteArrayEntity(rpc.requestParser().dump(request))
        return client.execute(post).use { r ->
            val code = r.statusLine.statusCode
            code to (if (code == 200) rpc.responseParser().restore(r.entity.content) else null)
        }
    }

    @Test
    fun `serves issues and reports filtered as asked, to a logged-in client`() {
        EaServer("127.0.0.1", 0, Paths.get("data/ea.json"), "token").start().use { ea ->
            val assigned = Issues.AssignedIssuesRequest.newBuilder().setAssigneeId(101).setFixed(true).build()
            assertEquals(401, call(ea.url, IssuesService.ASSIGNED, assigned).first)
            assertEquals(401, login(ea.url, "wrong"))
            assertEquals(200, login(ea.url, "token"))

            val issues = call(ea.url, IssuesService.ASSIGNED, assigned).second!!.issuesList
            assertEquals(listOf(1001 to "JBR", 1003 to "IDEA"), issues.map { it.id to it.projectName })
            assertEquals(3, issues[0].reportsCount)
            val all = Issues.AssignedIssuesRequest.newBuilder().setAssigneeId(101).setFixed(false).build()
            assertEquals(listOf(1001, 1003, 1004), call(ea.url, IssuesService.ASSIGNED, all).second!!.issuesList.map { it.id })

            val reports = call(ea.url, IssuesService.REPORTS, Issues.IssueReportsRequest.newBuilder().setIssueId(1001).build())
            assertEquals(listOf(5001, 5002, 5003), reports.second!!.reportsList.map { it.id })
            assertEquals(1654041600000, reports.second!!.reportsList[1].date)

            val attachment = Reports.AttachmentRequest.newBuilder().setReportId(5001).setIndex(0).build()
            val text = call(ea.url, ReportsService.ATTACHMENT, attachment).second!!.attachment.toByteArray().decodeToString()
            assertEquals(true, text.startsWith("# A fatal error"))
            assertEquals(404, call(ea.url, ReportsService.ATTACHMENT, Reports.AttachmentRequest.newBuilder().setReportId(5001).setIndex(3).build()).first)
        }
    }
}
