/*
 * Runs the freeze store end to end against ArangoStubServer over HTTP: it stores FreezeInfo
 * documents, runs an info query built by FreezeQueryExtractor and maps the result to QueryResult.
 * A second test pins how Utils.jsonMapper handles absent keys and unknown fields.
 */
package com.jetbrains.jbr.freeze

import com.jetbrains.jbr.freeze.config.DBConfig
import com.jetbrains.jbr.freeze.database.Database
import com.jetbrains.jbr.freeze.model.FreezeInfo
import com.jetbrains.jbr.freeze.query.QueryResult
import com.jetbrains.jbr.reports.dsl.FreezeQueryExtractor
import com.jetbrains.jbr.stubs.arangodb.ArangoStubServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class FreezeDatabaseTest {

    /**
     * All arguments but the key are fixed, so each document differs only in key, reportedAt and
     * the isEDT flag with its negation.
     */
    private fun freeze(key: String?, reportedAt: Long, isEDT: Boolean) = FreezeInfo(
        reportedAt, "IU", "2024.1", "17.0.9", "JetBrains s.r.o.", "Mac OS X",
        true, true, false, true, isEDT, !isEDT, false,
        5000, 4000, 100, 10, 5, 80, false, false, _key = key
    )

    @Test
    fun `freeze infos stored over HTTP are found by a freeze query`() {
        val server = ArangoStubServer("root", "pw")
        val port = server.start(0)
        try {
            val db = Database(DBConfig("127.0.0.1", port, "root", "pw", "jbr")).db()
            val freezes = db.collection("freezeInfo")
            freezes.insertDocument(freeze("a", 1000, true))
            freezes.insertDocument(freeze("b", 3000, true))
            freezes.insertDocument(freeze("c", 2000, false))
            // Reusing key "a" with defaultWriteOpts replaces the first "a", as the count of 2 and
            // reportedAt 1500 show.
            freezes.insertDocument(freeze("a", 1500, true), Database.defaultWriteOpts)

            val query = FreezeQueryExtractor.extractSearchDefinition("info { isEDT eq true }").getFreezesQuery(10, 0)
            val result = db.query(query, QueryResult::class.java).next()
            // Document c is excluded because its isEDT is false, and the rest are sorted by
            // reportedAt descending.
            assertEquals(2, result.count)
            assertEquals(listOf("b" to 3000L, "a" to 1500L), result.documents.map { it._key to it.reportedAt })
            // The server fills _id as collection/key.
            assertEquals(freeze("b", 3000, true).copy(_id = "freezeInfo/b"), result.documents.first())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `json mapper leaves out absent keys and reads unknown fields`() {
        val json = Utils.jsonMapper.writeValueAsString(freeze(null, 1, true))
        // Null _key and _id are omitted from the JSON.
        assertFalse("_key" in json || "_id" in json)
        // An extra unknown field is ignored on read.
        val read = Utils.jsonMapper.readValue(json.replaceFirst("{", "{\"extra\": 1,"), FreezeInfo::class.java)
        assertEquals(freeze(null, 1, true), read)
    }
}
