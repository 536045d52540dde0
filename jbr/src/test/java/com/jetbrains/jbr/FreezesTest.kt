/*
 * Checks the freeze commands through Seed. freeze-put, freeze-frame-save and freeze-frame-edges
 * take the path of a JSON file the helpers write. freezes and freeze-text take query text and
 * return a QueryResult. The first test builds infos, frames and frame-to-info edges, then queries
 * them by info fields and frame fields. The second writes raw documents into the freezeAnalyzer_*
 * collections and runs line-based queries on them.
 */
package com.jetbrains.jbr

import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.freeze.model.FreezeInfo
import com.jetbrains.jbr.freeze.query.QueryResult
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FreezesTest {
    /**
     * Only the key, timestamp, EDT flag and freeze time vary. edt also sets the next flag to its
     * opposite, and time fills two fields in a row.
     */
    private fun freeze(key: String, at: Long, edt: Boolean, time: Int) = FreezeInfo(
        at, "IC", "2024.1", "17.0.9", "JetBrains", "Mac OS X", true, true, false, false,
        edt, !edt, false, time, time, 100, 0, 1, 50, false, false, _key = key,
    )

    /**
     * Serialises value with the same Utils.jsonMapper into a new temp file and returns its path as
     * the command argument.
     */
    private fun file(value: Any) = createTempFile(suffix = ".json").apply { writeText(Utils.jsonMapper.writeValueAsString(value)) }.toString()

    private fun QueryResult.keys() = documents.map { it._key }

    @Test
    fun `freezes are stored with their frames and found by info and frame queries`() {
        val s = Seed()
        // freeze-put accepts a list here and a single object below.
        s.run("freeze-put", file(listOf(freeze("f1", 1, true, 5000), freeze("f2", 2, false, 300))))
        assertEquals(5000, (s.run("freeze", "f1") as FreezeInfo).freezeTime)
        s.run("freeze-put", file(freeze("f3", 0, false, 50)))
        assertEquals(50, (s.run("freeze", "f3") as FreezeInfo).freezeTime)
        // A key never stored yields null, not an error.
        assertNull(s.run("freeze", "f4"))

        val frame = mapOf("order" to 2, "moduleName" to "app", "fileName" to "Foo.kt", "methodName" to "com.foo.Bar.run",
            "lineNumber" to 10, "isNativeMethod" to false)
        val key = s.run("freeze-frame-save", file(frame)) as String
        // Saving an identical frame again returns the key it got the first time.
        assertEquals(key, s.run("freeze-frame-save", file(frame)))
        val native = s.run("freeze-frame-save", file(frame + mapOf("order" to 0, "methodName" to "sun.nio.Native.read", "isNativeMethod" to true))) as String
        // f2 gets the app frame and f1 the native one, so each frame query below matches exactly
        // one freeze.
        s.run("freeze-frame-edges", file(listOf(mapOf("_from" to "freezeStackFrames/$key", "_to" to "freezeInfo/f2"),
            mapOf("_from" to "freezeStackFrames/$native", "_to" to "freezeInfo/f1"))))

        assertEquals(listOf("f1"), (s.run("freezes", "info { isEDT eq true }") as QueryResult).keys())
        assertEquals(listOf("f2"), (s.run("freezes", "frame { method includes \"Bar\" }") as QueryResult).keys())
        assertEquals(listOf("f2"), (s.run("freezes", "frame { order eq 2 }") as QueryResult).keys())
        assertEquals(listOf("f1"), (s.run("freezes", "frame { isNative eq \"true\" }") as QueryResult).keys())
        // Both freezes exceed 100 (5000 and 300). f2, with the later timestamp 2, comes before f1.
        assertEquals(listOf("f2", "f1"), (s.run("freezes", "info { freezeTime gt 100 }") as QueryResult).keys())
        // A features block finds nothing among freezes, giving count 0 and no documents.
        assertEquals(QueryResult(0, emptyList()), s.run("freezes", "features { isJBR eq true }"))
    }

    @Test
    fun `freeze text runs through the line parser on the freeze reports`() {
        val s = Seed()
        // These reports go straight into freezeAnalyzer_reports, the collection freeze-text
        // searches, not the one freeze-put fills.
        s.db.collection("freezeAnalyzer_reports").insertDocuments(listOf(freeze("r1", 1, true, 5), freeze("r2", 2, true, 7), freeze("r3", 3, false, 5)))
        // Each line is a condition that must hold. Of the EDT reports r1 and r2, only r1 has
        // freezeTime 5, so the count is 1.
        val result = s.run("freeze-text", "isEDT eq true\nfreezeTime eq 5") as QueryResult
        assertEquals(1L to listOf("r1"), result.count to result.keys())
        assertEquals(2L, (s.run("freeze-text", "isEDT eq true") as QueryResult).count)

        s.db.collection("freezeAnalyzer_threads").insertDocuments(listOf(mapOf("_key" to "t1"), mapOf("_key" to "t3")))
        s.db.collection("freezeAnalyzer_threadFrames").insertDocument(mapOf("_key" to "fr", "method" to "java.lang.Thread.run"))
        // The graph runs from frame to thread to report. fr reaches t1 and t3, which lead to r1
        // and r3.
        s.db.collection("freezeAnalyzer_frameToThread").insertDocuments(listOf("t1", "t3").map { mapOf("_from" to "freezeAnalyzer_threadFrames/fr", "_to" to "freezeAnalyzer_threads/$it") })
        s.db.collection("freezeAnalyzer_threadToReport").insertDocuments(listOf("1", "3").map { mapOf("_from" to "freezeAnalyzer_threads/t$it", "_to" to "freezeAnalyzer_reports/r$it") })
        // The query names the method with a java.base/ module prefix while the stored method has
        // none, and both r1 and r3 still match.
        val byFrame = s.run("freeze-text", "thread {\nframe {\nmethod eq java.base/java.lang.Thread.run\n}\n}") as QueryResult
        // Sorted so the check does not depend on result order.
        assertEquals(listOf("r1", "r3"), byFrame.keys().sortedBy { it })
    }
}
