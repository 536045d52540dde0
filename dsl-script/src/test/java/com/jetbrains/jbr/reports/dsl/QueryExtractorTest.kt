/*
 * Checks that report and freeze search text parsed by QueryExtractor and FreezeQueryExtractor
 * becomes AQL holding the expected fragments, matched as substrings. Invalid text must fail with
 * IllegalArgumentException. It also pins the QuerySettings bounds, the day windows DateExpression
 * builds and the escaping in TextExpression.
 */
package com.jetbrains.jbr.reports.dsl

import com.jetbrains.jbr.reports.dsl.block.QuerySettings
import com.jetbrains.jbr.reports.dsl.expression.DateExpression
import com.jetbrains.jbr.reports.dsl.expression.SearchAction
import com.jetbrains.jbr.reports.dsl.expression.TextExpression
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class QueryExtractorTest {

    /**
     * Start of the given day in the JVM's default zone, as epoch millis; the date assertions build
     * their expected bounds from it.
     */
    private fun millis(date: String) = LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun `report query text becomes AQL with its conditions`() {
        val report = QueryExtractor.extractSearchDefinition(
            """
            features {
                isJBR eq true
                os {
                    name.eq("OSX") // any macOS
                }
            }
            frame { function includes "foo" }
            settings { limit(10) }
            """.trimIndent()
        )
        val query = report.getReportsQuery()
        // os { name } maps to the osName field, and both features conditions share one key query
        // joined with and.
        assertContains(query, "for f in features filter f['isJBR'] == true and f['osName'] == \"OSX\" return f._key")
        assertContains(query, "for f in frames filter contains(f['function'], \"foo\") return f._id")
        // With a key query and an id query both present, the two bindings are combined with and.
        assertContains(query, "filter (g._key in keyIds) and (g._id in edgeIds)")
        assertContains(query, "limit 0, 10 return g")
        assertEquals(10, report.getSettings().limit)
        // Explicit arguments replace the settings for this call only. The next line shows the
        // no-argument query still uses offset 0 and limit 10.
        assertContains(report.getReportsQuery(5, 20), "limit 20, 5 return g")
        assertContains(report.getReportsQuery(), "limit 0, 10 return g")
        assertContains(report.getReportIdsSortedUnprocessedQuery(), "f.excluded == false")
    }

    @Test
    fun `jbrErr frames are matched by report id and its exception by key`() {
        val query = QueryExtractor.extractSearchDefinition(
            """
            jbrErr {
                exception { name eq "java.lang.Error" }
                javaFrame { method eq "run" }
            }
            """.trimIndent()
        ).getReportsQuery(10, 0)
        // The exception section is matched by key over jbrErr, and the nested javaFrame by report
        // id through an edge query.
        assertContains(query, "let keyIds = (for f in jbrErr filter")
        assertContains(query, "let edgeIds = (for et in")
    }

    @Test
    fun `amounts past Int and fields named without an action give plain conditions`() {
        val query = QueryExtractor.extractSearchDefinition(
            "features {\nsystem { memFree gt 5000000000 }\nisJBR and (hasJCEF eq true)\n}"
        ).getReportIdsQuery()
        // 5000000000 is past Int.MAX_VALUE yet appears as written. A bare isJBR adds no condition,
        // so only hasJCEF and memFree remain.
        assertContains(query, "filter f['hasJCEF'] == true and f['systemMemFree'] > 5000000000 return f._key")
    }

    @Test
    fun `invalid or failing report query gives IllegalArgumentException`() {
        // Settings with no search section, an unclosed brace, a computed value and an unknown
        // field all fail; the last message contains "Wrong query".
        assertFailsWith<IllegalArgumentException> { QueryExtractor.extractSearchDefinition("settings { limit(10) }") }
        assertFailsWith<IllegalArgumentException> { QueryExtractor.extractSearchDefinition("features { isJBR eq true") }
        assertFailsWith<IllegalArgumentException> { QueryExtractor.extractSearchDefinition("features { isJBR eq \"x\".isEmpty() }") }
        val e = assertFailsWith<IllegalArgumentException> { QueryExtractor.extractSearchDefinition("features { noSuchField eq 1 }") }
        assertContains(e.message!!, "Wrong query")
    }

    @Test
    fun `freeze query text becomes AQL over freezeInfo and its frames`() {
        val query = FreezeQueryExtractor.extractSearchDefinition(
            """
            info { isEDT eq true }
            frame { method includes "foo" }
            """.trimIndent()
        ).getFreezesQuery(10, 0)
        // Info conditions query freezeInfo by key, and frame method maps to methodName in
        // freezeStackFrames.
        assertContains(query, "for f in freezeInfo filter f['isEDT'] == true return f._key")
        assertContains(query, "for f in freezeStackFrames filter contains(f['methodName'], \"foo\") return f._id")
        assertContains(query, "sort g.reportedAt desc limit 0, 10 return g")
        // A report-only section such as features is rejected by the freeze extractor.
        assertFailsWith<IllegalArgumentException> { FreezeQueryExtractor.extractSearchDefinition("features { isJBR eq true }") }
        assertFailsWith<IllegalArgumentException> { FreezeQueryExtractor.extractSearchDefinition("info { isEDT eq \"x\".isEmpty() }") }
    }

    @Test
    fun `query settings keep limit and offset in bounds`() {
        val settings = QuerySettings()
        settings.limit(1)
        settings.limit(10000)
        // Limit must lie in 1..10000 and offset must not be negative. Rejected calls leave the
        // previous values, 10000 and 0.
        assertFailsWith<IllegalArgumentException> { settings.limit(0) }
        assertFailsWith<IllegalArgumentException> { settings.limit(10001) }
        assertEquals(10000, settings.limit)
        settings.offset(0)
        assertFailsWith<IllegalArgumentException> { settings.offset(-1) }
        assertEquals(0, settings.offset)
    }

    @Test
    fun `dates compare as whole-day windows and half-open intervals`() {
        val day = millis("2024-03-10")
        val next = millis("2024-03-11")
        // EQUALS covers the half-open day [day, next), and NOT_EQUAL is its complement joined with
        // OR.
        assertEquals("(f['reportedAt'] >= $day AND f['reportedAt'] < $next)",
            DateExpression("reportedAt", SearchAction.EQUALS).setValue("2024-03-10").getCondition())
        assertEquals("(f['reportedAt'] < $day OR f['reportedAt'] >= $next)",
            DateExpression("reportedAt", SearchAction.NOT_EQUAL).setValue("2024-03-10").getCondition())
        // An interval whose ends are the same bare date still spans that whole day.
        assertEquals("(f['reportedAt'] >= $day and f['reportedAt'] < $next)",
            DateExpression("reportedAt", SearchAction.OF).setInterval(listOf("2024-03-10", "2024-03-10")).getCondition())
        val exact = DateExpression("reportedAt", SearchAction.OF).setInterval(listOf("2024-03-10", "2024-03-10T00:00:00"))
        // An end with a time of day includes that second, so the upper bound is day + 1000 ms.
        assertEquals("(f['reportedAt'] >= $day and f['reportedAt'] < ${day + 1000})", exact.getCondition())
        // A date not in ISO yyyy-MM-dd form, or an interval with one element, throws
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { DateExpression("reportedAt").setValue("10.03.2024") }
        assertFailsWith<IllegalArgumentException> { DateExpression("reportedAt", SearchAction.OF).setInterval(listOf("2024-03-10")) }
    }

    @Test
    fun `text values escape backslashes and quotes`() {
        // The input a"b\ is written as "a\"b\\" in the condition.
        assertEquals("f['x'] == \"a\\\"b\\\\\"", TextExpression("x", SearchAction.EQUALS).setValue("a\"b\\").getCondition())
    }
}
