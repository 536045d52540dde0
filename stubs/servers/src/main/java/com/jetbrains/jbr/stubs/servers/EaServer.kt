// Stand-in for the exception analyzer server that ExceptionAnalyzer calls:
// `POST /pluginApi/login` with `Authorization: Bearer <token>` checked against the configured
// token answers {userId, protocol} and sets a session cookie; `POST /pluginApi/{service}/{rpc}`
// (with that cookie, else 401) reads and writes the bodies with the client library's own Rpc
// parsers. Issues, their reports and attachments come from a JSON data file, read anew on each
// request (see data/ea.json):
// {"userId": 1, "issues": [{"id", "projectName", "assigneeId", "fixed", "updateTimestamp",
//   "reports": [{"id", "date", "attachments": [{"name", "text" | "file"}]}]}]}
package com.jetbrains.jbr.stubs.servers

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.sisyphus.api.ByteString
import com.intellij.sisyphus.api.Issue
import com.intellij.sisyphus.api.Issues
import com.intellij.sisyphus.api.IssuesService
import com.intellij.sisyphus.api.Report
import com.intellij.sisyphus.api.Reports
import com.intellij.sisyphus.api.ReportsService
import com.intellij.sisyphus.api.Rpc
import com.sun.net.httpserver.HttpExchange
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EaServer(host: String, port: Int, private val dataFile: Path, private val apiToken: String) :
    StandInServer(host, port) {

    private val sessions = ConcurrentHashMap.newKeySet<String>()

    /** A call the server answers: its Rpc and how a request becomes a response. */
    private class Handler<Q, R>(val rpc: Rpc<Q, R>, val answer: (JsonNode, Q) -> R?) {
        fun run(data: JsonNode, body: ByteArray): ByteArray? =
            answer(data, rpc.requestParser().restore(body.inputStream()))?.let { rpc.responseParser().dump(it) }
    }

    private val handlers = listOf(
        Handler(IssuesService.ASSIGNED) { data, q ->
            Issues.AssignedIssuesResponse(data.path("issues")
                .filter { it.path("assigneeId").asInt() == q.assigneeId && (!q.fixed || it.path("fixed").asBoolean()) }
                .map(::issue))
        },
        Handler(IssuesService.REPORTS) { data, q ->
            data.path("issues").firstOrNull { it.path("id").asInt() == q.issueId }
                ?.let { i -> Issues.IssueReportsResponse(i.path("reports").map { Report(id = it.path("id").asInt(), date = it.path("date").asLong()) }) }
        },
        Handler(ReportsService.ATTACHMENT) { data, q ->
            data.path("issues").flatMap { it.path("reports") }.firstOrNull { it.path("id").asInt() == q.reportId }
                ?.path("attachments")?.get(q.index)?.let { Reports.AttachmentResponse(ByteString(content(it))) }
        },
    ).associateBy { "/pluginApi/${it.rpc.serviceName}/${it.rpc.name}" }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "POST") return exchange.send(405, "text/plain", "POST only")
        if (path == "/pluginApi/login") return login(exchange)
        val handler = handlers[path] ?: return exchange.send(404, "text/plain", "no RPC $path")
        if (sessionOf(exchange)?.let { it in sessions } != true) return exchange.send(401, "text/plain", "no session")
        val answer = handler.run(json.readTree(dataFile.toFile()), exchange.requestBody.readBytes())
            ?: return exchange.send(404, "text/plain", "not found")
        exchange.send(200, "application/octet-stream", answer)
    }

    private fun login(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiToken") {
            return exchange.send(401, "text/plain", "invalid token")
        }
        val session = UUID.randomUUID().toString()
        sessions += session
        exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$session; Path=/; HttpOnly")
        val userId = json.readTree(dataFile.toFile()).path("userId").asInt(1)
        exchange.sendJson(200, mapOf("userId" to userId, "protocol" to "json"))
    }

    private fun sessionOf(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == COOKIE }?.get(1)

    private fun issue(node: JsonNode) = Issue(
        id = node.path("id").asInt(),
        projectName = node.path("projectName").asText(),
        updateTimestamp = node.path("updateTimestamp").asLong(),
        reportsCount = node.path("reports").size(),
    )

    private fun content(attachment: JsonNode): ByteArray =
        attachment.get("file")?.let { Files.readAllBytes(dataFile.resolveSibling(it.asText())) }
            ?: attachment.path("text").asText().toByteArray()

    private companion object {
        const val COOKIE = "EA_SESSION"
    }
}
