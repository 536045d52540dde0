// Tests of the stand-in for the ArangoDB server used by the project's tests and local runs: starts
// it in-process on a free port and hands out real com.arangodb drivers, one fresh database each.
package com.jetbrains.jbr.stubs.arangodb

import com.arangodb.ArangoDB
import com.arangodb.ArangoDatabase
import com.arangodb.Compression
import com.arangodb.Protocol
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

abstract class StubTest {
    companion object {
        const val USER = "root"
        const val PASSWORD = "secret"
        private lateinit var server: ArangoStubServer
        private var port = 0
        private var databases = 0
        private val drivers = mutableListOf<ArangoDB>()

        @BeforeAll
        @JvmStatic
        fun startServer() {
            server = ArangoStubServer(USER, PASSWORD)
            port = server.start(0)
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            drivers.forEach { it.shutdown() }
            drivers.clear()
            server.stop()
        }

        /** A driver set up as the project's Database classes do it (gzip-compressed requests). */
        fun driver(protocol: Protocol, password: String = PASSWORD): ArangoDB =
            ArangoDB.Builder().protocol(protocol).host("127.0.0.1", port).user(USER).password(password)
                .compression(Compression.GZIP).build().also { drivers += it }

        /** A database nobody has used yet; it appears on first use. */
        fun newDb(protocol: Protocol = Protocol.HTTP2_JSON): ArangoDatabase = driver(protocol).db("test${++databases}")
    }

    fun ArangoDatabase.rows(query: String, binds: Map<String, Any?> = emptyMap()): List<Any?> =
        query(query, Any::class.java, binds).asListRemaining()

    fun ArangoDatabase.insert(collection: String, vararg docs: Map<String, Any?>) {
        collection(collection).insertDocuments(docs.toList())
    }
}
