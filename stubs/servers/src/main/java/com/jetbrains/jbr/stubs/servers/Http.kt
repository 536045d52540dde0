// Stand-in support: the small HTTP plumbing (JDK server, JSON) shared by the hand-written
// stand-in servers of this module (Secrets Manager, exception analyzer, issue tracker,
// symbolication).
package com.jetbrains.jbr.stubs.servers

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val json: ObjectMapper = jacksonObjectMapper()

/** A JDK HTTP server on [host]:[port] (0 picks a free port) sending every request to [handle]. */
abstract class StandInServer(host: String, port: Int) : AutoCloseable {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://${server.address.hostString}:$port"

    protected abstract fun handle(exchange: HttpExchange)

    fun start(): StandInServer = apply {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    System.err.println("${javaClass.simpleName}: ${it.requestMethod} ${it.requestURI}: $e")
                    runCatching { it.send(500, "text/plain", e.toString()) }
                }
            }
        }
        server.executor = executor
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}

internal fun HttpExchange.send(status: Int, contentType: String, body: ByteArray) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.send(status: Int, contentType: String, body: String) =
    send(status, contentType, body.toByteArray())

internal fun HttpExchange.sendJson(status: Int, value: Any?, contentType: String = "application/json") =
    send(status, contentType, json.writeValueAsBytes(value))
