/*
 * Checks that FreezeParser turns line-based freeze text into AQL over the freezeAnalyzer report,
 * thread and frame collections. It also covers ExpressionParser precedence, errors that name the
 * offending token and line, the frame and thread rewrite rules, and escaping in TextExpression
 * values.
 */
package com.jetbrains.jbr.dsl.freeze

import com.jetbrains.jbr.dsl.TextExpression
import com.jetbrains.jbr.dsl.TextEqOperator
import com.jetbrains.jbr.dsl.Type
import com.jetbrains.jbr.dsl.rules
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FreezeParserTest {

    @Test
    fun `freeze text becomes AQL over reports, threads and frames`() {
        // Top-level lines give report conditions. The thread block nests a not block and a frame
        // block, and the frame block nests an or block.
        val freeze = FreezeParser(
            """
            isEDT eq true
            product eq IC and freezeTime eq 5
            thread {
            name eq ApplicationImpl pooled thread 12
            not {
            state eq BLOCKED
            }
            frame {
            method eq com.foo.Bar.run${'$'}lambda${'$'}3
            or {
            isNative eq true
            lineNumber eq 10
            }
            }
            }
            """.trimIndent()
        ).parse()
        val query = freeze.getQuery()
        // The thread name loses its trailing number and becomes contains(). The not block is
        // wrapped in not(), and the thread query is intersected with its frame query.
        assertContains(query, "let edgeIds = (for e in freezeAnalyzer_threadToReport filter e._from in intersection(" +
                "(for f in freezeAnalyzer_threads filter contains(f['name'], \"ApplicationImpl pooled thread\") and not(f['state'] == \"BLOCKED\") return f._id), ")
        // The method value drops its $lambda$3 suffix and becomes contains(), and the or block is
        // parenthesized ahead of it.
        assertContains(query, "for f in freezeAnalyzer_threadFrames filter (f['isNative'] == true or f['lineNumber'] == 10) and contains(f['method'], \"com.foo.Bar.run\") return f._id")
        // Two conditions joined on one line keep their nested parentheses, and the thread id
        // filter on f._id precedes the report conditions.
        assertContains(query, "let ids = (for f in freezeAnalyzer_reports filter f._id in edgeIds and " +
                "((f['product'] == \"IC\") and (f['freezeTime'] == 5)) and f['isEDT'] == true return f._key)")
    }

    @Test
    fun `and binds tighter than or on one line`() {
        val fields = mapOf("a" to Type.INT, "b" to Type.INT, "c" to Type.TEXT)
        // Parsed as (a and b) or c. The text value x y keeps its space, and a lone comparison gets
        // no parentheses.
        val expression = ExpressionParser.parseBinaryExpression("a eq 1 and b eq 2 or c eq x y", 1, fields)!!
        assertEquals("((((f['a'] == 1) and (f['b'] == 2))) or (f['c'] == \"x y\"))", expression.getCondition())
        assertEquals("f['a'] == 1", ExpressionParser.parseBinaryExpression("a eq 1", 1, fields)!!.getCondition())
    }

    @Test
    fun `unknown field, operator or value throws with its line`() {
        // The unknown field color on the third line is reported as "color at 3". An unknown
        // operator, a non-numeric int value and a field with no operator also throw.
        assertContains(assertFailsWith<IllegalArgumentException> { FreezeParser("thread {\nname eq x\ncolor eq red\n}").parse() }.message!!, "color at 3")
        assertContains(assertFailsWith<IllegalArgumentException> { FreezeParser("isEDT like true").parse() }.message!!, "like")
        assertFailsWith<IllegalArgumentException> { FreezeParser("freezeTime eq soon").parse() }
        assertContains(assertFailsWith<IllegalArgumentException> { FreezeParser("isEDT\n").parse() }.message!!, "at 1")
    }

    @Test
    fun `rules rewrite method, thread and lock values`() {
        // Applies every rule registered for the field in order, each taking the previous result,
        // then renders the condition.
        fun rewrite(block: Map<String, List<com.jetbrains.jbr.dsl.PostProcessingTextRule>>, field: String, value: String) =
            block.getValue(field).fold(TextExpression(field, TextEqOperator, value)) { e, rule -> rule.funToApply(e) }.getCondition()
        // Anonymous-class and lambda suffixes are cut and the match loosens to contains(). A
        // module prefix such as java.base/ is stripped and equality is kept.
        assertEquals("contains(f['method'], \"Foo.run\")", rewrite(rules.frameRules, "method", "Foo.run\$1"))
        assertEquals("contains(f['method'], \"Foo.bar\")", rewrite(rules.frameRules, "method", "Foo.bar\$\$Lambda/0x1.get"))
        assertEquals("contains(f['method'], \"java.lang.invoke.LambdaForm\")", rewrite(rules.frameRules, "method", "java.lang.invoke.LambdaForm\$MH.invoke"))
        assertEquals("f['method'] == \"java.lang.Thread.run\"", rewrite(rules.frameRules, "method", "java.base/java.lang.Thread.run"))
        // Pool numbers are removed from thread names, main is left unchanged, and the hash after @
        // is cut from a lock.
        assertEquals("contains(f['name'], \"pool-thread\")", rewrite(rules.threadRules, "name", "pool-3-thread-1"))
        assertEquals("f['name'] == \"main\"", rewrite(rules.threadRules, "name", "main"))
        assertEquals("contains(f['waitingLock'], \"java.lang.Object\")", rewrite(rules.threadRules, "waitingLock", "java.lang.Object@1b6d3586"))

        val state = TextExpression("state", TextEqOperator, "RUNNABLE")
        val lock = TextExpression("lockOwner", TextEqOperator, "main")
        // commonThreadRule drops a state expression when a lockOwner expression is present, and
        // keeps state when it stands alone.
        assertEquals(listOf(lock), rules.commonThreadRule(listOf(state, lock)))
        assertEquals(listOf(state), rules.commonThreadRule(listOf(state)))
    }

    @Test
    fun `text values escape quotes and backslashes`() {
        // The value a"b\ is rendered as "a\"b\\".
        assertEquals("f['n'] == \"a\\\"b\\\\\"", TextExpression("n", TextEqOperator, "a\"b\\").getCondition())
    }
}
