package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.DateExpression
import com.jetbrains.jbr.reports.dsl.expression.LongExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Search block for crash features: each expression property names the stored attribute it tests,
 * and each nested builder runs its lambda on a new filter and records it in the shared filters map
 * keyed by filter class. The two query methods turn the inherited searchCondition into a
 * for/filter/return query over the collection, differing only in whether they return _key or _id.
 */
class Features : SearchQueryBlock("features", "none") {

    /**
     * The report id is the stored document's _key, the same value getReportKeysQuery returns.
     */
    val reportId = TextExpression("_key")
    val isJBR = BooleanExpression("isJBR")
    val hasJCEF = BooleanExpression("hasJCEF")
    val hasAgent = BooleanExpression("hasAgent")
    val hasOOME = BooleanExpression("hasOOME")
    val arch = TextExpression("arch")
    val reason = TextExpression("reason")
    val sourceLocation = TextExpression("sourceLocation")
    val uptimeMinutes = LongExpression("uptimeMinutes")
    val isLibraryPathOverridden = BooleanExpression("isLibraryPathOverridden")
    val compiledMethod = TextExpression("compiledMethod")
    val exceptions = TextExpression("exceptions")
    /**
     * These Kotlin names differ from the stored attribute names they test.
     */
    val hasJavaFatalLog = BooleanExpression("isFullLogAvailable")
    val hasJbrErr = BooleanExpression("isJbrErrAvailable")
    val hasMacOsCrash = BooleanExpression("isProcessCrashAvailable")
    val reportedAt = DateExpression("reportedAt")

    fun version(init: VersionFilter.() -> Unit) {
        val filter = VersionFilter()
        filter.run(init)
        // Keyed by filter class, so calling version twice keeps only the second filter; every
        // builder below follows this pattern.
        filters[filter::class] = filter
    }

    fun os(init: OSFilter.() -> Unit) {
        val filter = OSFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun signal(init: SignalFilter.() -> Unit) {
        val filter = SignalFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun heap(init: HeapFilter.() -> Unit) {
        val filter = HeapFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun system(init: SystemFilter.() -> Unit) {
        val filter = SystemFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun thread(init: ThreadFilter.() -> Unit) {
        val filter = ThreadFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun stack(init: StackFilter.() -> Unit) {
        val filter = StackFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun threads(init: ThreadsFilter.() -> Unit) {
        val filter = ThreadsFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    fun product(init: ProductFilter.() -> Unit) {
        val filter = ProductFilter()
        filter.run(init)
        filters[filter::class] = filter
    }

    override fun getReportKeysQuery(): String {
        val searchCondition = searchCondition
        // With no conditions the filter clause is dropped: for the features collection this gives
        // "for f in features  return f._key", with a double space where the clause would go.
        val condition = if(searchCondition.isNotEmpty()) "filter $searchCondition" else ""

        return """for f in $collectionName $condition return f._key"""
    }

    override fun getReportIdsQuery(): String {
        val searchCondition = searchCondition
        val condition = if(searchCondition.isNotEmpty()) "filter $searchCondition" else ""

        return """for f in $collectionName $condition return f._id"""
    }
}
