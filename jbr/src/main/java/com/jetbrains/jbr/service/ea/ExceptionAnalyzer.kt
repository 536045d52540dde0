/*
 * Sends typed RPC calls as binary HTTP POSTs to a server, under a bearer-token session that it
 * opens lazily. call checks the cached session and logs in when the session is missing or at least
 * an hour old. executeCall then builds the request with createRpcRequest, sends it through one
 * pooled HTTP client and decodes the reply with processRpcResponse. The session sits in an atomic
 * reference shared by all callers, and login re-checks it under a lock so concurrent callers do a
 * single login. A 401 from an RPC clears the session, logs in again and retries once; close
 * releases the client and its pool.
 */
package com.jetbrains.jbr.service.ea

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.sisyphus.api.Rpc
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import org.apache.http.HttpHeaders
import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.methods.HttpPost
import org.apache.http.config.SocketConfig
import org.apache.http.conn.ConnectionKeepAliveStrategy
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.message.BasicHeaderElementIterator
import org.apache.http.protocol.HTTP

class ExceptionAnalyzer(
    private val serverUrl: String,
    private val userToken: String):Closeable {

    /**
     * Holds the last successful login, or null before the first login and after a rejected call;
     * readers outside the lock see either the old session or the new one.
     */
    private val currentSession: AtomicReference<Session?> =
        AtomicReference(null)
    /**
     * Serialises logins; only login locks on it.
     */
    private val currentSessionMutex: Object = Object()

    /**
     * Thrown only by processRpcResponse on a 401 and caught only in call.
     */
    private class InvalidSessionException: RuntimeException("Session not started or obsolete")

    /**
     * Keeps the user id and protocol from the login reply, plus the local time the login finished,
     * which loggedIn uses to expire the session.
     */
    data class Session(
        val userId: Int,
        val protocol: String,
        val timestamp: Long)

    /**
     * One client serves all calls; the pool allows 16 connections in total and 16 per route, so
     * further concurrent calls wait for a free connection.
     */
    private val httpClient = run {
        // Three minutes, used for the connect, pool-wait and read timeouts alike.
        val timeoutMillis = (3 * 60 * 1000)

        val connectionManager = PoolingHttpClientConnectionManager()
        connectionManager.setMaxTotal(16)
        connectionManager.setDefaultMaxPerRoute(16)
        connectionManager.setDefaultSocketConfig(
            SocketConfig.custom()
                .setSoKeepAlive(true)
                .setSoTimeout(timeoutMillis)
                .build())

        HttpClients.custom()
            .setDefaultRequestConfig(
                RequestConfig.custom()
                    .setConnectTimeout(timeoutMillis)
                    .setConnectionRequestTimeout(timeoutMillis)
                    .setSocketTimeout(timeoutMillis)
                    .setCookieSpec(CookieSpecs.STANDARD)
                    .build())
            .setKeepAliveStrategy(customKeepAliveStrategy(60)) // default keep-alive, unless the server specifies one
            .setConnectionManager(connectionManager)
            .build()
    }

    /**
     * Returns milliseconds: the first Keep-Alive element named "timeout" with a value is read as
     * seconds, so "timeout=5, max=100" gives 5000; without one it falls back to timeoutSeconds,
     * here 60 giving 60000. A non-numeric timeout makes toLong throw.
     */
    private fun customKeepAliveStrategy(timeoutSeconds: Int) = ConnectionKeepAliveStrategy { response, _ ->
        val elementIterator = BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE))
        var result: Long? = null
        while (elementIterator.hasNext()) {
            val headerElement = elementIterator.nextElement()
            val name = headerElement.name
            val value = headerElement.value
            if (value != null && "timeout".equals(name, ignoreCase = true)) {
                result = value.toLong() * 1000
                break
            }
        }
        result ?: (timeoutSeconds * 1000L)
    }

    @JvmOverloads
    @Throws(IOException::class, Exception::class)
    fun <Request, Response> call(
        rpc: Rpc<Request, Response>,
        request: Request,
        actionTags: Set<String> = emptySet(),
        showObsolete: Boolean = false
    ): Response {
        // "programmatic" is always added, so the Tag header is always sent; if the caller already
        // passed that tag, the set is unchanged.
        val allActionTags = actionTags + "programmatic"
        // A quick check without the lock; login repeats it under the lock.
        if (!loggedIn())
            login()
        // A rejected session is renewed once and the request repeated
        return try {
            executeCall(rpc, request, allActionTags, showObsolete)
        } catch (e: InvalidSessionException) {
            // The server no longer knows the session, however young it is.
            currentSession.set(null)
            login()
            // A second failure here, including another 401, propagates to the caller.
            executeCall(rpc, request, allActionTags, showObsolete)
        }
    }

    private fun loggedIn(): Boolean {
        val currentSessionCopy = currentSession.get()
        // A session is reused for 3,600,000 ms: one taken at t=0 is valid up to t=3,599,999 and
        // renewed from t=3,600,000.
        return currentSessionCopy != null &&
                System.currentTimeMillis() - currentSessionCopy.timestamp < (1000 * 60 * 60)
    }

    private fun login(): Boolean {
        synchronized(currentSessionMutex) {
            // Another thread may have logged in while this one waited for the lock.
            if (loggedIn()) {
                return true
            }

            val bearerAuth = "Bearer $userToken"
            val credentialHeaders = mapOf("Authorization" to bearerAuth)
            val loginRequest = createLoginRequest(credentialHeaders)
            // use closes the response so its connection returns to the pool even when
            // processLoginResponse throws; a throw leaves the previous session unchanged.
            val session = httpClient.execute(loginRequest).use {
                processLoginResponse(it)
            }
            currentSession.set(session)
            currentSessionMutex.notify()
            return true
        }
    }

    private fun createLoginRequest(authHeaders: Map<String, String>): HttpPost {
        val httpPost = HttpPost("$serverUrl/pluginApi/login")
        httpPost.setHeader(HttpHeaders.ACCEPT, "application/json")
        for ((header, value) in authHeaders) {
            httpPost.setHeader(header, value)
        }
        return httpPost
    }

    private fun processLoginResponse(response: HttpResponse): Session {
        // A 401 on login ends as IllegalStateException and is not retried, unlike a 401 on an RPC.
        if (response.statusLine.statusCode == 401) {
            throw java.lang.IllegalStateException("Failed to login into Exception Analyzer: invalid login or password")
        } else if (response.statusLine.statusCode != HttpStatus.SC_OK) {
            val entity = response.entity.content.bufferedReader().use { it.readText() }
            throw java.io.IOException(response.statusLine.reasonPhrase + " - " + entity)
        }

        val body = response.entity.content.bufferedReader().readText()
        val mapper = ObjectMapper().registerKotlinModule()
        val json: JsonNode = mapper.readTree(body)
        // get returns null for a missing field, so a reply without userId or protocol fails here
        // with a NullPointerException.
        return Session(json.get("userId").asInt(), json.get("protocol").asText(), System.currentTimeMillis())
    }

    private fun <Request, Response> createRpcRequest(
        rpc: Rpc<Request, Response>,
        request: Request,
        actionTags: Set<String>,
        showObsolete: Boolean
    ): HttpPost {
        val url = serverUrl + "/pluginApi/" + rpc.serviceName + "/" + rpc.name
        val httpPost = HttpPost(url)

        httpPost.setHeader(HttpHeaders.ACCEPT, "application/octet-stream")
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, "application/octet-stream")
        httpPost.setHeader(HttpHeaders.CONNECTION, HTTP.CONN_KEEP_ALIVE)
        // Tags are joined in set order, e.g. {"ui", "programmatic"} gives "ui;programmatic".
        val tag = actionTags.joinToString(";")
        if (actionTags.isNotEmpty()) httpPost.addHeader("Tag", tag)
        if (showObsolete) httpPost.addHeader("Fresh-Mode", "false")

        // The body is whatever bytes the RPC's own request parser produces.
        val bytes = rpc.requestParser().dump(request)
        httpPost.entity = ByteArrayEntity(bytes)
        return httpPost
    }

    private fun <Request, Response> processRpcResponse(
        rpc: Rpc<Request, Response>,
        response: HttpResponse
    ): Response {
        // Only a 401 leads to re-login; a 403 becomes a plain IOException, and any other non-200
        // status carries the code, reason and body in its message.
        if (response.statusLine.statusCode == HttpStatus.SC_FORBIDDEN) {
            throw IOException(response.statusLine.reasonPhrase)
        } else if (response.statusLine.statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw InvalidSessionException()
        } else if (response.statusLine.statusCode != HttpStatus.SC_OK) {
            val entity = response.entity.content.bufferedReader().use { it.readText() }
            throw IOException(response.statusLine.statusCode.toString() + ": " + response.statusLine.reasonPhrase + " - " + entity)
        }

        // The stream is decoded while the response is still open; executeCall closes it only after
        // this returns.
        return rpc.responseParser().restore(response.entity.content)
    }

    override fun close() {
        httpClient.close()
    }

    private fun <Request, Response> executeCall(
        rpc: Rpc<Request, Response>,
        request: Request,
        allActionTags: Set<String>,
        showObsolete: Boolean
    ): Response {
        // The request is rebuilt on every attempt, so a retry encodes the request again.
        return httpClient.execute(createRpcRequest(rpc, request, allActionTags, showObsolete)).use {
            processRpcResponse(rpc, it)
        }
    }


}
