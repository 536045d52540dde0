package com.jetbrains.jbr.reports.dsl

import com.jetbrains.jbr.reports.dsl.block.Report
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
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

    private fun isQueryValid(query: String): Boolean {
        val text = query.trim()

        if (!(text.lastIndexOf('}') == text.lastIndex)) return false

        if (!(text.startsWith("frame") ||
            text.startsWith("features") ||
            text.startsWith("threads") ||
            text.startsWith("jbrErr") ||
            text.startsWith("macOSProcess") ||
            text.startsWith("event"))
        ) return false

        return isDslText(text, Report::class.java)
    }

    /**
     * The query runs as a Kotlin script, so it may hold only the DSL's own words (the members of
     * [root] and of the blocks it opens), numbers, plain string literals without templates, braces,
     * parentheses, commas, semicolons, dots, minus signs and line comments; no other name, also not
     * after a '.'.
     */
    internal fun isDslText(text: String, root: Class<*>): Boolean {
        val words = dslWords(root, mutableSetOf("true", "false"))
        var at = 0
        while (at < text.length) {
            val token = TOKEN.matchAt(text, at)?.value ?: return false
            if ((token[0].isLetter() || token[0] == '_') && token !in words) return false
            at += token.length
        }
        return true
    }

    private val TOKEN = Regex("""\s+|//[^\n]*|"(?:[^"\\$\n]|\\[^\n]|\$(?![\p{L}_{`]))*"|\d\w*|\w+|[{}(),;.-]""")

    /** Public members of the DSL's classes, property getters by their property names. */
    private fun dslWords(block: Class<*>, words: MutableSet<String>): Set<String> {
        for (method in block.methods.filter { it.declaringClass.packageName.startsWith(javaClass.packageName) }) {
            val getter = method.name.startsWith("get") && method.parameterCount == 0
            words.add(if (getter) method.name.drop(3).replaceFirstChar { it.lowercase() } else method.name)
            // A parameter `init: Block.() -> Unit` opens a block whose members may be used inside it.
            for (type in method.genericParameterTypes.filterIsInstance<ParameterizedType>()) {
                val receiver = type.actualTypeArguments[0].let { (it as? WildcardType)?.lowerBounds?.singleOrNull() ?: it }
                if (receiver is Class<*> && receiver != block) dslWords(receiver, words)
            }
        }
        return words
    }

}
