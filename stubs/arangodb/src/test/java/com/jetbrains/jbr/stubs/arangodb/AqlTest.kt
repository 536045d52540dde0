// Tests of the stand-in for the ArangoDB server used by the project's tests and local runs: the AQL
// the project sends, in the shapes its stores and its two query DSLs write, through the driver.
package com.jetbrains.jbr.stubs.arangodb

import com.arangodb.ArangoDBException
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AqlTest : StubTest() {
    private val db = newDb()

    init {
        db.insert(
            "c",
            mapOf("_key" to "a", "n" to 1, "s" to "x", "flag" to true, "grp" to 1, "at" to 30),
            mapOf("_key" to "b", "n" to 2, "s" to "y", "flag" to false, "grp" to 2, "at" to 10),
            mapOf("_key" to "c", "n" to "2", "s" to null, "grp" to 1, "at" to 40),
            mapOf("_key" to "d", "grp" to 2, "at" to 20),
        )
    }

    private fun keys(filter: String, binds: Map<String, Any?> = emptyMap()) = db.rows("for f in c filter $filter sort f._key return f._key", binds)

    @Test
    fun `filters and operators with AQL's cross-type comparison`() {
        assertEquals(listOf("b"), keys("f.n == 2"))                 // the string "2" is not equal to 2
        assertEquals(listOf("b", "c"), keys("f.n > 1"))             // strings sort above numbers, null below
        assertEquals(listOf("a", "c", "d"), keys("f.s < \"y\""))     // null and missing are below any string
        assertEquals(listOf("b"), keys("f.flag == false"))          // null == false is false
        assertEquals(listOf("b", "c", "d"), keys("f.flag != true"))
        assertEquals(listOf("b", "d"), keys("f._key in @keys AND not (f.n == 1) or f._key == 'd'", mapOf("keys" to listOf("a", "b"))))
        assertEquals(listOf("c", "d"), keys("f._key NOT IN ['a', 'b'] and f.grp in [1, 2]"))
        assertEquals(listOf("a", "b"), keys("((f['n'] >= 1 AND f['n'] < 2)) OR contains(f['s'], \"y\")"))
        assertEquals(listOf("a", "b"), keys("f.flag == true or not(f.flag == true) and f.flag != null"))
        assertEquals(listOf(2L, 3L, 3L, 1L), db.rows("for f in c sort f._key return f.n + 1").map { (it as Number).toLong() })
    }

    @Test
    fun `sort and limit`() {
        assertEquals(listOf("c", "a", "d", "b"), db.rows("for g in c sort g.at desc return g._key"))
        assertEquals(listOf("a", "d"), db.rows("for g in c sort g.at desc limit 1, 2 return g._key"))
        assertEquals(listOf("b"), db.rows("for g in c sort g.at LIMIT 1 return g._key"))
        assertEquals(listOf("c", "a", "d", "b"), db.rows("for g in c sort g.grp, g.at desc return g._key"))
    }

    @Test
    fun `collect with count and distinct`() {
        assertEquals(listOf(2), db.rows("for g in c filter g.grp == 2 collect with count into length return length"))
        assertEquals(listOf(0), db.rows("for g in nothing collect with count into length return length"))
        assertEquals(listOf(1, 2), db.rows("for f in c return distinct f.grp").sortedBy { it as Int })
        // the report query of the 004 DSL without filters, as Report.getReportsQuery(2, 1) writes it
        val report = db.rows("""
            return {
                count: (for g in c collect with count into length return length)[0],
                documents: (for g in c sort g.at desc limit 1, 2 return g)
            }""".trimIndent()).single() as Map<*, *>
        assertEquals(4, report["count"])
        assertEquals(listOf("a", "d"), (report["documents"] as List<*>).map { (it as Map<*, *>)["_key"] })
    }

    @Test
    fun `let, subqueries and index access`() {
        db.insert("pages", mapOf("task" to "t", "number" to 0), mapOf("task" to "t", "number" to 1))
        val pageId = db.rows("for p in pages filter p.number == 1 return p._id").single()
        db.insert("edges", mapOf("_from" to pageId, "_to" to "c/a"), mapOf("_from" to pageId, "_to" to "c/c"))
        val features = """
            let pageId = (for p in pages filter p.task == @key and p.number == @page return p._id)[0]
            let featureIds = (for e in edges filter e._from == pageId return e._to)
            for f in c filter f._id in featureIds sort f.at desc return f._key""".trimIndent()
        assertEquals(listOf("c", "a"), db.rows(features, mapOf("key" to "t", "page" to 1)))
        assertEquals(emptyList(), db.rows(features, mapOf("key" to "t", "page" to 7))) // [0] of an empty array is null
        // the 004 DSL's filtered report query: key and edge conditions, intersection, count and page
        val report = db.rows("""
            let edgeIds = intersection((for et in edges filter et._from in (for p in pages return p._id) return et._to), (for f in c return f._id))
            let keyIds = (for f in c filter f['grp'] == 1 return f._key)
            let ids = (for g in c filter (g._key in keyIds) and (g._id in edgeIds) return g._key)
            return { count: length(ids), documents: (for g in c filter g._key in ids sort g.at desc limit 0, 1 return g._key) }
        """.trimIndent()).single()
        assertEquals(mapOf("count" to 2, "documents" to listOf("c")), report)
        assertEquals(listOf(listOf("a", 1, 0), listOf("b", 0, 1)), db.rows(
            "for f in c filter f.n != null and f.n < 3 let k = f._key sort k return [k, length((for e in edges filter e._to == f._id return e)), f.n - 1]"))
        assertEquals(listOf(listOf(1, 3, null, null, "y")), db.rows("let a = [1, 2, 3] return [a[0], a[-1], a[3], a.b, {x: 'y',}['x']]"))
    }

    @Test
    fun `update, remove and upsert`() {
        val before = db.rows("for f in c filter f._key == @k update { _key: f._key, s: 'new', deep: { p: 1 }, n: f.n + @add } in c return f", mapOf("k" to "a", "add" to 5))
        assertEquals("x", (before.single() as Map<*, *>)["s"]) // the loop variable keeps the old document
        db.rows("for f in c filter f._key == 'a' update { _key: f._key, deep: { q: 2 }, n: max([f.n - 10, 0]) } in c")
        val a = db.collection("c").getDocument("a", Map::class.java)
        assertEquals(listOf("new", mapOf("p" to 1, "q" to 2), 0, true), listOf(a["s"], a["deep"], a["n"], a["flag"]))

        db.rows("for f in c filter f.grp == 2 remove { _key: f._key } in c")
        assertEquals(listOf("a", "c"), db.rows("for f in c sort f._key return f._key"))

        val frame = """
            upsert { name: @name, line: @line } insert { name: @name, line: @line } update { } into frames
            options { overwriteMode: "ignore" }
            let inserted = NEW
            return inserted._id""".trimIndent()
        val id = db.rows(frame, mapOf("name" to "run", "line" to 1)).single()
        assertEquals(id, db.rows(frame, mapOf("name" to "run", "line" to 1)).single())
        assertTrue(id != db.rows(frame, mapOf("name" to "run", "line" to 2)).single())
        assertEquals(2, db.rows("for f in frames return f").size)
        val missing = assertFailsWith<ArangoDBException> { db.rows("update { _key: 'nope', s: 1 } in c") }
        assertEquals(1202, missing.errorNum)
    }

    @Test
    fun `functions and literals`() {
        val row = db.rows("""
            return [LENGTH([1, 2, 3]), length("abc"), length(null), length({a: 1}), MAX([3, null, 7, 1]), max([]),
                    (for x in intersection([1, 2, 3, 3], [3, 2, 5], [2, 3, 9]) sort x return x), intersection([1], null),
                    CONTAINS("hello", "ell"), contains(null, "x"), Starts_With("hello", "he"), STARTS_WITH("hello", "lo"),
                    'it\'s', "a\"b\\c\u0041", -2 - -3, DATE_NOW() > 1700000000000]""".trimIndent()).single()
        assertEquals(listOf(3, 3, 0, 1, 7, null, listOf(2, 3), null, true, false, true, false, "it's", "a\"b\\cA", 1, true), row)
    }

    @Test
    fun `wrong queries give the driver's exception`() {
        fun errorNum(query: String, binds: Map<String, Any?> = emptyMap()) =
            assertFailsWith<ArangoDBException> { db.rows(query, binds) }.also { assertEquals(400, it.responseCode) }.errorNum
        assertEquals(1501, errorNum("for f in c retur f"))
        assertEquals(1501, errorNum("for f in c filter f.a == 1 delete { _key: f._key } in c")) // DELETE is no AQL keyword
        assertEquals(1501, errorNum("for f in c collect g = f.grp return g"))                   // a COLLECT form the project never sends
        assertEquals(1501, errorNum("for f in c filter f.s like 'x%' return f"))
        assertEquals(1540, errorNum("return upper('x')"))
        assertEquals(1512, errorNum("for f in c return g"))
        assertEquals(1551, errorNum("for f in c filter f.n == @n return f"))
        assertEquals(1552, errorNum("for f in c return f", mapOf("n" to 1)))
        assertEquals(1563, errorNum("for f in c for x in f.n return x"))
    }
}
