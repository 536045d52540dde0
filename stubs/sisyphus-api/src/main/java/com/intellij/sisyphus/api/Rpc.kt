// Stand-in for the outside exception-analyzer client library, written for this project from its
// callers: an RPC names its service and method and turns its messages into bytes and back (JSON).
package com.intellij.sisyphus.api

import com.fasterxml.jackson.core.StreamReadFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import java.io.InputStream

/** One remote call: POSTed as `/{serviceName}/{name}` with the request's bytes as body. */
class Rpc<Request, Response>(
    val serviceName: String,
    val name: String,
    requestType: Class<Request>,
    responseType: Class<Response>,
) {
    private val requestParser = Parser(requestType)
    private val responseParser = Parser(responseType)

    fun requestParser(): Parser<Request> = requestParser
    fun responseParser(): Parser<Response> = responseParser
}

/** Writes messages of one type as JSON bytes and reads them back; the stream is left open. */
class Parser<T> internal constructor(private val type: Class<T>) {
    fun dump(message: T): ByteArray = MAPPER.writeValueAsBytes(message)
    fun restore(input: InputStream): T = MAPPER.readValue(input, type)

    private companion object {
        val MAPPER: JsonMapper = JsonMapper.builder()
            .addModule(kotlinModule())
            .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
            .build()
    }
}
