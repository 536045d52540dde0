// Stand-in for the issue tracker's REST API that YouTrackSyncService reads:
// `GET /api/issues/{id}?fields=...` answers the issue's `customFields` (the "State" field and the
// "Fixed in JBR builds" field) built from a JSON data file, read anew on each request:
// {"JBR-1234": {"state": "Fixed", "fixedInJbrBuilds": ["jbr21.101.7", "50.3"]}, ...}
package com.jetbrains.jbr.stubs.servers

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.file.Path

class TrackerServer(host: String, port: Int, private val dataFile: Path) : StandInServer(host, port) {

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "GET" || !path.startsWith(PREFIX) || path.length == PREFIX.length) {
            return exchange.sendJson(404, mapOf("error" to "Not Found", "error_description" to "no such resource $path"))
        }
        // Only keys of the data file match, so a database id, which the tracker also accepts in
        // this path, gets 404 in this stub.
        val id = URLDecoder.decode(path.removePrefix(PREFIX), Charsets.UTF_8)
        val issue = json.readTree(dataFile.toFile()).get(id)
            ?: return exchange.sendJson(404, mapOf("error" to "Not Found", "error_description" to "Entity with id $id not found"))
        val fields = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("fields=") }?.let { URLDecoder.decode(it.removePrefix("fields="), Charsets.UTF_8) }
            .orEmpty()
        val answer = linkedMapOf<String, Any?>("\$type" to "Issue")
        // The tracker returns just the attributes that the fields query lists, but here any query
        // that mentions customFields gets the whole shape built below.
        if (fields.contains("customFields")) answer["customFields"] = customFields(issue)
        exchange.sendJson(200, answer)
    }

    private fun customFields(issue: JsonNode): List<Map<String, Any?>> {
        val state = issue.path("state").takeIf { it.isTextual }?.asText()
        val builds = issue.path("fixedInJbrBuilds").map { it.asText() }
        return listOf(
            field("State", "StateIssueCustomField",
                state?.let { mapOf("\$type" to "StateBundleElement", "name" to it, "isResolved" to (it in RESOLVED)) }),
            field("Fixed in JBR builds", "MultiBuildIssueCustomField",
                builds.map { mapOf("\$type" to "BuildBundleElement", "name" to it) }),
        )
    }

    private fun field(name: String, type: String, value: Any?) = mapOf(
        "\$type" to type,
        "projectCustomField" to mapOf("\$type" to "ProjectCustomField", "field" to mapOf("\$type" to "CustomField", "name" to name)),
        "value" to value,
    )

    private companion object {
        const val PREFIX = "/api/issues/"
        val RESOLVED = setOf("Fixed", "Obsolete", "Third-Party problem", "As designed", "Hardware bug", "Won't fix")
    }
}
