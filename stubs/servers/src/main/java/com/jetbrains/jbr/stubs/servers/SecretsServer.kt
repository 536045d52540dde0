// Stand-in for AWS Secrets Manager, as the AWS SDK v2 SecretsManagerClient reaches it through
// AWS_ENDPOINT_URL_SECRETS_MANAGER: answers GetSecretValue (AWS JSON 1.1) from files in a
// directory, the file name being the secret id. `${NAME}` and `${NAME:-default}` in a file are
// replaced from [vars] (this process's settings and environment) when it is read.
package com.jetbrains.jbr.stubs.servers

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class SecretsServer(
    host: String,
    port: Int,
    private val dir: Path,
    private val vars: Map<String, String> = System.getenv(),
    private val region: String = "eu-central-1",
) : StandInServer(host, port) {

    override fun handle(exchange: HttpExchange) {
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        if (exchange.requestMethod != "POST" || target != "secretsmanager.GetSecretValue") {
            return error(exchange, "UnknownOperationException", "only GetSecretValue is served, not $target")
        }
        val body: JsonNode = json.readTree(exchange.requestBody)
        val id = body.path("SecretId").asText("")
        val file = secretFile(id)
            ?: return error(exchange, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.")
        val name = dir.toAbsolutePath().normalize().relativize(file).toString()
        exchange.sendJson(200, mapOf(
            "ARN" to "arn:aws:secretsmanager:$region:000000000000:secret:$name",
            "Name" to name,
            "VersionId" to UUID.nameUUIDFromBytes(name.toByteArray()).toString(),
            "SecretString" to substitute(Files.readString(file)),
            "VersionStages" to listOf("AWSCURRENT"),
            "CreatedDate" to Files.getLastModifiedTime(file).toMillis() / 1000.0,
        ), AMZ_JSON)
    }

    /** The file for [id], or null when absent or outside the directory. */
    private fun secretFile(id: String): Path? {
        if (id.isBlank()) return null
        val root = dir.toAbsolutePath().normalize()
        val file = root.resolve(id).normalize()
        return file.takeIf { it.startsWith(root) && it != root && Files.isRegularFile(it) }
    }

    private fun substitute(text: String): String = PLACEHOLDER.replace(text) { m ->
        vars[m.groupValues[1]] ?: m.groups[2]?.value ?: m.value
    }

    private fun error(exchange: HttpExchange, type: String, message: String) {
        exchange.responseHeaders.set("x-amzn-ErrorType", type)
        exchange.sendJson(400, mapOf("__type" to type, "message" to message), AMZ_JSON)
    }

    private companion object {
        const val AMZ_JSON = "application/x-amz-json-1.1"
        val PLACEHOLDER = Regex("""\$\{([A-Za-z_][A-Za-z0-9_]*)(?::-([^}]*))?}""")
    }
}
