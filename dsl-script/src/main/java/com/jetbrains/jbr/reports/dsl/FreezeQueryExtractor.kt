/*
 * Turns query text into a Freeze object: the text must pass a shape check and a word check against
 * the Freeze DSL, then it runs as a Kotlin script wrapped in freeze { } on a new kts engine.
 */
package com.jetbrains.jbr.reports.dsl

import com.jetbrains.jbr.reports.dsl.block.Freeze
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

object FreezeQueryExtractor {

    fun extractSearchDefinition(text: String): Freeze {
        val query = text.takeIf { isQueryValid(it) } ?: throw IllegalArgumentException("Wrong query")

        val engine: ScriptEngine = ScriptEngineManager().getEngineByExtension("kts")
        // Evaluated first on the same engine so the wrapped script can call freeze.
        engine.eval(
            "import com.jetbrains.jbr.reports.dsl.block.freeze"
        )
        return try {
            val search = """
                        freeze {
                            $query
                        }
                    """.trimIndent()
            engine.eval(
                search
            ) as Freeze
        }catch (e:Exception) {
            // Script errors, and a result that is not a Freeze, both end up as
            // IllegalArgumentException.
            throw IllegalArgumentException("Wrong query: ${e.message}")
        }
    }

    private fun isQueryValid(query: String): Boolean {
        val text = query.trim()

        if (!(text.lastIndexOf('}') == text.lastIndex)) return false

        if (!(text.startsWith("info") ||
            text.startsWith("frame"))) return false

        return QueryExtractor.isDslText(text, Freeze::class.java)
    }

}
