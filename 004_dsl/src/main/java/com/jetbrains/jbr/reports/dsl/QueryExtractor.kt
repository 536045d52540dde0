package com.jetbrains.jbr.reports.dsl

import com.jetbrains.jbr.reports.dsl.block.Report
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

object QueryExtractor {

    fun extractSearchDefinition(text: String): Report {
        val query = text.takeIf { isQueryValid(it) } ?: throw IllegalArgumentException("Wrong query")

        val engine: ScriptEngine = ScriptEngineManager().getEngineByExtension("kts")
        engine.eval(
            "import com.jetbrains.jbr.reports.dsl.block.report"
        )
        return try {
            val search = """
                    report {
                        $query
                    }
                """.trimIndent()
            engine.eval(
                search
            ) as Report
        }catch (e:Exception) {
            throw IllegalArgumentException("Wrong query: ${e.message}")
        }
    }

    private fun isQueryValid(it: String): Boolean {
        val text = it.trim()

        if (!(text.lastIndexOf('}') == text.lastIndex)) return false

        if (!(text.startsWith("frame") ||
            text.startsWith("features") ||
            text.startsWith("threads") ||
            text.startsWith("jbrErr") ||
            text.startsWith("macOSProcess") ||
            text.startsWith("event"))
        ) return false

        return true
    }

}
