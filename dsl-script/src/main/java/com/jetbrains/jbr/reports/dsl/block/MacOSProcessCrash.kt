/*
 * Describes macOS process-crash reports as a search block with typed expressions for report
 * fields. process, os and exception each build a fresh filter block, run the caller's lambda on
 * it, and store it in the inherited filters map under its runtime class, so each kind is kept at
 * most once. The two overrides turn the inherited searchCondition into query text returning keys
 * or ids. When the condition is empty, they fall back to features flagged isProcessCrashAvailable.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class MacOSProcessCrash : SearchQueryBlock("macOsCrashReports", "none") {

    val identifier = TextExpression("identifier")
    val version = TextExpression("version")
    val codeType = TextExpression("codeType")
    val isProcessUnderRosetta = BooleanExpression("isProcessUnderRosetta")
    val parentProcess = TextExpression("parentProcess")
    /**
     * Both time values use LongExpression, unlike the text fields around them.
     */
    val timeAwakeSinceBoot = LongExpression("timeAwakeSinceBoot")
    val timeSinceWake = LongExpression("timeSinceWake")
    val isSIPEnabled = BooleanExpression("isSIPEnabled")
    val crashedThread = TextExpression("crashedThread")
    val terminationReason = TextExpression("terminationReason")
    val topFrame = TextExpression("topFrame")


    fun process(init: MacOSProcessFilter.() -> Unit) {
        val builder = MacOSProcessFilter()
        init(builder)
        // builder::class is the runtime class, MacOSProcessFilter here, so calling process { }
        // again overwrites the earlier filter.
        filters[builder::class] = builder
    }

    fun os(init: MacOSVersionFilter.() -> Unit) {
        val builder = MacOSVersionFilter()
        init(builder)
        // Keyed by MacOSVersionFilter, so it never collides with the process or exception entries.
        filters[builder::class] = builder
    }

    fun exception(init: MacOSExceptionFilter.() -> Unit) {
        val builder = MacOSExceptionFilter()
        init(builder)
        // Although this filter and JbrErrExceptionFilter are both named "exception", they are
        // distinct classes and so distinct map keys.
        filters[builder::class] = builder
    }

    override fun getReportKeysQuery(): String  {
        val searchCondition: String = searchCondition
        // An empty condition switches to the features collection and its isProcessCrashAvailable
        // flag; otherwise it searches collectionName with the condition as the filter.
        return if (searchCondition.isEmpty())
            "for f in features filter f.isProcessCrashAvailable == true return f._key"
        else "for f in $collectionName filter $searchCondition return f._key"
    }

    override fun getReportIdsQuery(): String  {
        val searchCondition: String = searchCondition
        // Same branching as the keys query, but it returns f._id.
        return if (searchCondition.isEmpty())
            "for f in features filter f.isProcessCrashAvailable == true return f._id"
        else "for f in $collectionName filter $searchCondition return f._id"
    }
}
