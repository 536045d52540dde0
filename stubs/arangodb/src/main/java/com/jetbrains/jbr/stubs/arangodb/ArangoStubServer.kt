// Stand-in for the ArangoDB server used by the project's tests and local runs: one in-memory
// process answering the REST calls the com.arangodb driver makes for the project, over HTTP/1.1
// and HTTP/2 cleartext (prior knowledge) on one port, with HTTP basic auth.
package com.jetbrains.jbr.stubs.arangodb

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.ObjectMapper
import io.vertx.core.MultiMap
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpServerOptions
import io.vertx.core.http.HttpServerRequest
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Callable
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.system.exitProcess

/**
 * The server. [start] binds it (port 0 picks a free port) and returns the port; [stop] closes it.
 * Requests must carry HTTP basic auth for [user] and [password].
 */
class ArangoStubServer(private val user: String, private val password: String, private val log: Boolean = false) {
    private val json = ObjectMapper()
    private val store = Store()
    private val cursors = HashMap<String, Cursor>()
    private var lastCursorId = 0L
    private var vertx: Vertx? = null

    private class Reply(val status: Int, val body: Any?)
    private class Cursor(val rows: List<Any?>, val batchSize: Int, val count: Boolean, val writes: Int, var position: Int)

    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val vx = Vertx.vertx()
        val options = HttpServerOptions().setHost(host).setPort(port).setHttp2ClearTextEnabled(true)
        val srv = vx.createHttpServer(options).requestHandler(::onRequest)
        vertx = vx
        srv.listen().toCompletionStage().toCompletableFuture().get()
        return srv.actualPort()
    }

    fun stop() {
        vertx?.close()?.toCompletionStage()?.toCompletableFuture()?.get()
        vertx = null
    }

    private fun onRequest(req: HttpServerRequest) {
        req.body().onSuccess { body ->
            vertx!!.executeBlocking(Callable { synchronized(this) { reply(req.method().name(), req.path(), req.params(), req.headers(), body) } }, false)
                .onComplete { ar ->
                    val r = if (ar.succeeded()) ar.result() else Reply(500, errorBody(500, 4, ar.cause().toString()))
                    if (log) System.err.println("arangodb-stub: ${req.version()} ${req.method()} ${req.uri()} -> ${r.status}")
                    req.response().setStatusCode(r.status)
                        .putHeader("content-type", "application/json; charset=utf-8")
                        .end(Buffer.buffer(json.writeValueAsBytes(r.body)))
                }
        }
    }

    private fun reply(method: String, rawPath: String, params: MultiMap, headers: MultiMap, body: Buffer): Reply = try {
        if (!authorized(headers["Authorization"])) {
            Reply(401, errorBody(401, 11, "not authorized to execute this request"))
        } else {
            val segments = rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            // Any database name is served, with _system as the default; ArangoDB answers 404 with
            // errorNum 1228 for a database that does not exist.
            val (database, path) = if (segments.firstOrNull() == "_db" && segments.size > 1) segments[1] to segments.drop(2) else "_system" to segments
            val bytes = decompress(body.bytes, headers["Content-Encoding"])
            if (log && bytes.isNotEmpty()) System.err.println("arangodb-stub: body (${headers["Content-Encoding"] ?: "plain"}) ${String(bytes).take(300)}")
            route(method, database, path, params) { if (bytes.isEmpty()) null else json.readValue(bytes, Any::class.java) }
        }
    } catch (e: ArangoError) {
        Reply(e.status, errorBody(e.status, e.errorNum, e.message ?: ""))
    } catch (e: JacksonException) {
        Reply(400, errorBody(400, 600, "failed to parse request body: ${e.originalMessage}"))
    }

    /**
     * Only Basic credentials are checked here; ArangoDB also accepts a JWT sent as a bearer token.
     */
    private fun authorized(header: String?): Boolean {
        if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return false
        val decoded = runCatching { String(Base64.getDecoder().decode(header.substring(6).trim())) }.getOrNull()
        return decoded == "$user:$password"
    }

    /** The driver compresses larger request bodies (Compression.GZIP / DEFLATE). */
    private fun decompress(bytes: ByteArray, encoding: String?): ByteArray = when (encoding?.lowercase()) {
        null, "", "identity" -> bytes
        "gzip" -> GZIPInputStream(ByteArrayInputStream(bytes)).readBytes()
        "deflate" -> InflaterInputStream(ByteArrayInputStream(bytes)).readBytes()
        else -> throw ArangoError(415, 400, "unsupported content encoding '$encoding'")
    }

    @Suppress("UNCHECKED_CAST")
    private fun route(method: String, database: String, path: List<String>, params: MultiMap, body: () -> Any?): Reply {
        val api = if (path.firstOrNull() == "_api") path.drop(1) else emptyList()
        // The collection and its database come into being on first use, so a missing collection
        // gives document not found or an empty truncate; ArangoDB answers 404 with errorNum 1203
        // instead.
        fun coll(name: String) = store.collection(database, name)
        fun objects(): List<Doc> = (body() as? List<*>)?.map { it as? Doc ?: throw ArangoError(400, 1227, "invalid document type") }
            ?: throw ArangoError(400, 10, "expecting an array of documents")
        fun obj(): Doc = body() as? Doc ?: throw ArangoError(400, 1227, "invalid document type")
        return when {
            method == "POST" && api == listOf("cursor") -> Reply(201, createCursor(database, obj()))
            (method == "POST" || method == "PUT") && api.size == 2 && api[0] == "cursor" -> Reply(200, nextBatch(api[1]))
            method == "DELETE" && api.size == 2 && api[0] == "cursor" ->
                if (cursors.remove(api[1]) != null) Reply(202, mapOf("id" to api[1], "error" to false, "code" to 202))
                else throw ArangoError(404, 1600, "cursor not found")
            api.size == 3 && api[0] == "document" && method == "GET" ->
                Reply(200, coll(api[1]).docs[api[2]] ?: throw notFound())
            api.size == 2 && api[0] == "document" && method == "PUT" && params["onlyget"] == "true" ->
                Reply(200, (body() as? List<*> ?: throw ArangoError(400, 10, "expecting an array of keys")).map { k ->
                    val key = if (k is Map<*, *>) k["_key"] else k
                    // an error entry must not carry _key: the driver takes any object with _key, _id or _rev for a document
                    coll(api[1]).docs[key] ?: mapOf("error" to true, "errorNum" to 1202, "errorMessage" to "document not found")
                })
            api.size == 2 && api[0] == "document" && method == "POST" -> {
                val mode = params["overwriteMode"]
                Reply(202, if (body() is List<*>) objects().map { each { meta(coll(api[1]).insert(it, mode)) } } else meta(coll(api[1]).insert(obj(), mode)))
            }
            api.size == 3 && api[0] == "document" && method == "PATCH" -> Reply(202, meta(coll(api[1]).update(api[2], obj())))
            api.size == 2 && api[0] == "document" && method == "PATCH" ->
                Reply(202, objects().map { each { meta(coll(api[1]).update(it["_key"] as? String ?: throw ArangoError(400, 1221, "illegal document key"), it)) } })
            api.size == 3 && api[0] == "collection" && api[2] == "truncate" && method == "PUT" -> {
                coll(api[1]).docs.clear()
                Reply(200, mapOf("name" to api[1], "type" to 2, "status" to 3, "isSystem" to false, "error" to false, "code" to 200))
            }
            // The graph named in the path is not looked up, and _from and _to need only be
            // strings; ArangoDB checks the edge against the graph's edge definitions.
            api.size == 4 && api[0] == "gharial" && api[2] == "edge" && method == "POST" -> {
                val edge = obj()
                if (edge["_from"] !is String || edge["_to"] !is String) throw ArangoError(400, 1233, "edge attribute missing or invalid")
                Reply(202, mapOf("error" to false, "code" to 202, "edge" to meta(coll(api[3]).insert(edge, null))))
            }
            else -> throw ArangoError(404, 404, "unknown path '$method /${path.joinToString("/")}' (not served by this ArangoDB stand-in)")
        }
    }

    /** One element of a multi-document answer: its result, or the error in its place. */
    private fun each(op: () -> Any?): Any? = try {
        op()
    } catch (e: ArangoError) {
        mapOf("error" to true, "errorNum" to e.errorNum, "errorMessage" to e.message)
    }

    private fun meta(newAndOld: Pair<Doc, Doc?>): Map<String, Any?> {
        val (new, old) = newAndOld
        val m = linkedMapOf("_id" to new["_id"], "_key" to new["_key"], "_rev" to new["_rev"])
        if (old != null) m["_oldRev"] = old["_rev"]
        return m
    }

    private fun createCursor(database: String, request: Doc): Map<String, Any?> {
        val query = request["query"] as? String ?: throw ArangoError(400, 10, "query is empty")
        @Suppress("UNCHECKED_CAST")
        val binds = request["bindVars"] as? Map<String, Any?> ?: emptyMap()
        val (rows, writes) = runAql(store, database, query, binds)
        // Without batchSize the first batch holds every row; ArangoDB uses a server default of
        // 1000 rows.
        val batchSize = (request["batchSize"] as? Number)?.toInt() ?: maxOf(rows.size, 1)
        if (batchSize <= 0) throw ArangoError(400, 10, "batchSize must be positive")
        return batch(Cursor(rows, batchSize, request["count"] == true, writes, 0), 201)
    }

    private fun nextBatch(id: String): Map<String, Any?> {
        val cursor = cursors[id] ?: throw ArangoError(404, 1600, "cursor not found")
        return batch(cursor, 200, id)
    }

    private fun batch(cursor: Cursor, code: Int, existingId: String? = null): Map<String, Any?> {
        val end = minOf(cursor.position + cursor.batchSize, cursor.rows.size)
        val result = cursor.rows.subList(cursor.position, end)
        cursor.position = end
        val hasMore = end < cursor.rows.size
        // A cursor stays stored until its last batch is read or it is deleted; ArangoDB drops an
        // unused cursor after its ttl, which is 30 seconds by default.
        val id = existingId ?: if (hasMore) (++lastCursorId).toString().also { cursors[it] = cursor } else null
        if (!hasMore && id != null) cursors.remove(id)
        val answer = linkedMapOf<String, Any?>("result" to result, "hasMore" to hasMore)
        if (hasMore) answer["id"] = id
        if (cursor.count) answer["count"] = cursor.rows.size
        // cached and every stat except writesExecuted are fixed values here, while ArangoDB
        // reports what the query actually did.
        answer["cached"] = false
        answer["extra"] = mapOf(
            "warnings" to emptyList<Any>(),
            "stats" to mapOf("writesExecuted" to cursor.writes, "writesIgnored" to 0, "scannedFull" to 0, "scannedIndex" to 0, "filtered" to 0),
        )
        answer["error"] = false
        answer["code"] = code
        return answer
    }

    private fun errorBody(status: Int, errorNum: Int, message: String) =
        mapOf("error" to true, "code" to status, "errorNum" to errorNum, "errorMessage" to message)

    companion object {
        /**
         * Starts the server with the settings the program reads: the JSON file named by the first
         * argument, else by JBR_DATABASE_CONFIG (port, user, password; host is the bind address,
         * default 127.0.0.1). ARANGODB_STUB_LOG=1 logs every request to stderr.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val path = args.firstOrNull() ?: System.getenv("JBR_DATABASE_CONFIG") ?: run {
                System.err.println("usage: ArangoStubServer <db-config.json>  (or set JBR_DATABASE_CONFIG)")
                exitProcess(2)
            }
            val config = ObjectMapper().readTree(File(path))
            val host = config.path("host").asText("127.0.0.1")
            val server = ArangoStubServer(config.path("user").asText(), config.path("password").asText(), System.getenv("ARANGODB_STUB_LOG") != null)
            val port = server.start(config.path("port").asInt(), host)
            println("ArangoDB stand-in listening on $host:$port")
        }
    }
}
