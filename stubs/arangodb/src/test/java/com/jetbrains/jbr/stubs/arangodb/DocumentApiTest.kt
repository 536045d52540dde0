// Tests of the stand-in for the ArangoDB server used by the project's tests and local runs: the
// document, collection, graph and cursor calls of the real driver, over HTTP/1.1 and HTTP/2.
package com.jetbrains.jbr.stubs.arangodb

import com.arangodb.ArangoDBException
import com.arangodb.Protocol
import com.arangodb.model.AqlQueryOptions
import com.arangodb.model.DocumentCreateOptions
import com.arangodb.model.OverwriteMode
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DocumentApiTest : StubTest() {
    @ParameterizedTest
    @EnumSource(Protocol::class, names = ["HTTP_JSON", "HTTP2_JSON"])
    fun `insert, get, conflict and overwrite modes`(protocol: Protocol) {
        val c = newDb(protocol).collection("things")
        val created = c.insertDocument(mapOf("_key" to "a", "x" to 1, "nested" to mapOf("p" to 1)))
        assertEquals("things/a", created.id)
        val generated = c.insertDocument(mapOf("x" to 2))
        assertEquals("things/${generated.key}", generated.id)
        assertEquals(2, c.getDocument(generated.key, Map::class.java)["x"])
        assertEquals(listOf("_key", "_id", "_rev", "x", "nested"), c.getDocument("a", Map::class.java).keys.toList())
        assertNull(c.getDocument("missing", Map::class.java))

        val conflict = assertFailsWith<ArangoDBException> { c.insertDocument(mapOf("_key" to "a")) }
        assertEquals(409, conflict.responseCode)
        assertEquals(1210, conflict.errorNum)

        c.insertDocument(mapOf("_key" to "a", "y" to 2, "nested" to mapOf("q" to 2)), DocumentCreateOptions().overwriteMode(OverwriteMode.update))
        val updated = c.getDocument("a", Map::class.java)
        assertEquals(listOf(1, 2, mapOf("p" to 1, "q" to 2)), listOf(updated["x"], updated["y"], updated["nested"]))
        assertTrue(updated["_rev"] != created.rev)

        c.insertDocument(mapOf("_key" to "a", "z" to 3), DocumentCreateOptions().overwriteMode(OverwriteMode.replace))
        assertEquals(setOf("_key", "_id", "_rev", "z"), c.getDocument("a", Map::class.java).keys)
    }

    @ParameterizedTest
    @EnumSource(Protocol::class, names = ["HTTP_JSON", "HTTP2_JSON"])
    fun `multi-document insert, get and update`(protocol: Protocol) {
        val c = newDb(protocol).collection("things")
        val inserted = c.insertDocuments(listOf(mapOf("_key" to "a", "n" to 1), mapOf("_key" to "b", "n" to 2), mapOf("_key" to "a")))
        assertEquals(listOf("a", "b"), inserted.documents.map { it.key })
        assertEquals(listOf(1210), inserted.errors.map { it.errorNum })

        c.updateDocument("a", mapOf("m" to 10))
        c.updateDocuments(listOf(mapOf("_key" to "b", "m" to 20)))
        val got = c.getDocuments(listOf("a", "b", "zz"), Map::class.java)
        assertEquals(listOf(1 to 10, 2 to 20), got.documents.map { it["n"] to it["m"] })
        assertEquals(listOf(1202), got.errors.map { it.errorNum })
        assertEquals(404, assertFailsWith<ArangoDBException> { c.updateDocument("zz", mapOf("m" to 1)) }.responseCode)
    }

    @ParameterizedTest
    @EnumSource(Protocol::class, names = ["HTTP_JSON", "HTTP2_JSON"])
    fun `truncate and edges`(protocol: Protocol) {
        val db = newDb(protocol)
        db.insert("threads", mapOf("name" to "main"), mapOf("name" to "gc"))
        db.collection("threads").truncate()
        assertEquals(emptyList(), db.rows("for t in threads return t"))

        val edge = db.graph("g").edgeCollection("links").insertEdge(mapOf("_from" to "a/1", "_to" to "b/2", "count" to 3))
        assertEquals(listOf(mapOf("_id" to edge.id, "from" to "a/1", "count" to 3)), db.rows("for e in links return { _id: e._id, from: e._from, count: e.count }"))
    }

    @ParameterizedTest
    @EnumSource(Protocol::class, names = ["HTTP_JSON", "HTTP2_JSON"])
    fun `gzip-compressed bodies and cursors over several batches`(protocol: Protocol) {
        val db = newDb(protocol)
        val text = (1..3000).joinToString("") { (it % 10).toString() } // large enough for the driver to compress
        db.collection("big").insertDocument(mapOf("_key" to "k", "text" to text))
        assertEquals(text, db.collection("big").getDocument("k", Map::class.java)["text"])

        db.insert("nums", *(1..5).map { mapOf("n" to it) }.toTypedArray())
        val cursor = db.query("for x in nums sort x.n desc return x.n", Int::class.java, emptyMap<String, Any>(), AqlQueryOptions().count(true).batchSize(2))
        assertEquals(5, cursor.count)
        assertEquals(listOf(5, 4, 3, 2, 1), cursor.asListRemaining())
    }

    @Test
    fun `a wrong password is refused`() {
        val e = assertFailsWith<ArangoDBException> { driver(Protocol.HTTP_JSON, "wrong").db("x").collection("c").getDocument("k", Map::class.java) }
        assertEquals(401, e.responseCode)
    }
}
