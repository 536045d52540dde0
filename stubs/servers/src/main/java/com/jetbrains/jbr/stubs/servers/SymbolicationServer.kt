// Stand-in for the crash-log symbolication server that CrashLogProcessor calls. Real
// symbolication needs the runtime's symbol files, so `POST /log` answers with the text it got:
// {"text": <request body>, "error": null}.
package com.jetbrains.jbr.stubs.servers

import com.sun.net.httpserver.HttpExchange

class SymbolicationServer(host: String, port: Int) : StandInServer(host, port) {
    override fun handle(exchange: HttpExchange) {
        when {
            exchange.requestURI.path != "/log" -> exchange.sendJson(404, mapOf("text" to null, "error" to "not found"))
            exchange.requestMethod != "POST" -> exchange.sendJson(405, mapOf("text" to null, "error" to "POST only"))
            else -> {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                exchange.sendJson(200, mapOf("text" to text, "error" to null))
            }
        }
    }
}
