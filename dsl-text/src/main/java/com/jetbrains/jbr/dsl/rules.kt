/*
 * Rewrites parsed frame and thread text expressions so that values which differ from run to run
 * match by a shared stable part. Frame method names lose lambda and synthetic suffixes and their
 * module prefix. Pooled thread names and lock owners shrink to a common prefix, and waiting locks
 * lose their "@" suffix. Most rewrites become includes checks. Callers look the rules up per field
 * in the two grouped maps, while commonThreadRule filters a whole expression list.
 */
package com.jetbrains.jbr.dsl

object rules {
    private val fixMethodRule = PostProcessingTextRule("frame", "method") {
        // The markers are tested in this order and the first match wins, so "Foo.run$lambda$0"
        // becomes an includes match on "Foo.run".
        if ("\$lambda" in it.value) {
            val simpleName = it.value.substringBefore("\$lambda")
            TextExpression(it.field, TextIncludesOperator, simpleName)
        } else if ("\$\$Lambda" in it.value) {
            val simpleName = it.value.substringBefore("\$\$Lambda")
            TextExpression(it.field, TextIncludesOperator, simpleName)
        } else if ("\$\$\$" in it.value) {
            val simpleName = it.value.substringBefore("\$\$\$")
            TextExpression(it.field, TextIncludesOperator, simpleName)
        } else if ("\$1" in it.value) {
            val simpleName = it.value.substringBefore("\$1")
            TextExpression(it.field, TextIncludesOperator, simpleName)
        } else {
            it
        }
    }
    private val fixLambda = PostProcessingTextRule("frame", "method") {
        if (it.value.startsWith("java.lang.invoke.LambdaForm")) {
            TextExpression(it.field, TextIncludesOperator, "java.lang.invoke.LambdaForm")
        } else {
            it
        }
    }
    private val removeModule = PostProcessingTextRule("frame", "method") {
        // The original operator is kept, and only the text after the first slash remains, so
        // "java.base/java.lang.Thread.run" becomes "java.lang.Thread.run".
        if (it.value.startsWith("java") && "/" in it.value) {
            TextExpression(it.field, it.operator, it.value.substringAfter("/"))
        } else {
            it
        }
    }


    private val fixThreadName = PostProcessingTextRule("thread", "name") {
        updateThreadName(it.value)?.let { newName ->
            TextExpression(it.field, TextIncludesOperator, newName)
        } ?: it
    }

    private val fixLockOwner = PostProcessingTextRule("thread", "lockOwner") {
        updateThreadName(it.value)?.let { newName ->
            TextExpression(it.field, TextIncludesOperator, newName)
        } ?: it
    }

    private val fixWaitingLock = PostProcessingTextRule("thread", "waitingLock") {
        if ("@" in it.value) {
            // Only the text before the first "@" is kept, so "Object@1a2b" becomes an includes
            // match on "Object".
            TextExpression(it.field, TextIncludesOperator, it.value.substringBefore("@"))
        } else {
            it
        }
    }


    /**
     * Each map holds the rules for each field name in the listed order; all three frame rules
     * share the "method" key.
     */
    val threadRules = listOf(fixThreadName, fixWaitingLock, fixLockOwner).groupBy { it.fieldName }
    val frameRules = listOf(fixMethodRule, fixLambda, removeModule).groupBy { it.fieldName }

    private fun updateThreadName(threadName: String): String? {
        // The prefixes are tested from top to bottom, so "TerminalEmulator-TtyConnector" must stay
        // above the broader "TerminalEmulator-". A null result leaves the expression unchanged.
        return if (threadName.startsWith("ApplicationImpl pooled thread")) {
            "ApplicationImpl pooled thread"
        } else if (threadName.startsWith("DefaultDispatcher-worker")) {
            "DefaultDispatcher-worker"
        } else if (threadName.startsWith("JobScheduler FJ pool ")) {
            "JobScheduler FJ pool"
        } else if (threadName.startsWith("TerminalEmulator-TtyConnector")) {
            "TerminalEmulator-TtyConnector"
        } else if (threadName.startsWith("TerminalEmulator-")) {
            "TerminalEmulator"
        } else if (threadName.startsWith("I/O pool ")) {
            "I/O pool"
        } else if (threadName.startsWith("Netty Builtin Server ")) {
            "Netty Builtin Server"
        } else if (threadName.startsWith("pool-") && "-thread-" in threadName) {
            "pool-thread"
        } else {
            null
        }
    }

    fun commonThreadRule(expressions: List<Expression>): List<Expression> {
        val textExpressions = expressions.filterIsInstance<TextExpression>()
        // Without a state expression the list is returned as it is, and only the first expression
        // for each field is considered.
        val state = textExpressions.firstOrNull { it.field == "state" } ?: return expressions
        val waitingLock = textExpressions.firstOrNull { it.field == "waitingLock" }
        val lockOwner = textExpressions.firstOrNull { it.field == "lockOwner" }

        return if ((waitingLock != null || lockOwner != null) && state.value == "RUNNABLE") {
            // Drop the RUNNABLE state when the thread also carries lock information.
            expressions.filter { it != state }
        } else {
            expressions
        }
    }
}
