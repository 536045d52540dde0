package com.jetbrains.jbr

import com.jetbrains.jbr.config.DBConfig
import com.jetbrains.jbr.stubs.arangodb.ArangoStubServer
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Starts, once per test run, the ArangoDB stand-in and the stand-in servers on the ports that the
 * surefire environment of this module names, and hands out the program's App on a fresh database.
 */
object StandIns {
    private const val ARANGO_PORT = 28529
    private val databases = AtomicInteger()

    init {
        ArangoStubServer("root", "standin").start(ARANGO_PORT)
        startServers()
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", 28086).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stand-in servers did not start" }
            Thread.sleep(100)
        }
    }

    fun dbConfig(): DBConfig = DBConfig("127.0.0.1", ARANGO_PORT, "root", "standin", "test${databases.incrementAndGet()}")

    /** The program as its start joins it, on a database nobody has used yet. */
    fun app(): App = App(dbConfig())
}

/** Outside StandIns, so the servers' thread does not wait for StandIns to finish starting. */
private fun startServers() = thread(isDaemon = true) {
    com.jetbrains.jbr.stubs.servers.main(arrayOf("--port-base=28080", "--data=../stubs/servers/data"))
}
