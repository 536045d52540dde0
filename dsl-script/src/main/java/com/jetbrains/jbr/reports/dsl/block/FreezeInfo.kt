/*
 * Describes freeze reports as a search block: each property binds a Kotlin name to a stored field
 * as a typed boolean, int, text or date expression, and the two overrides wrap the inherited
 * searchCondition into query text that returns either document keys or document ids. The condition
 * is built elsewhere from these expressions, and this class only decides whether to add a filter
 * clause.
 */
package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.BooleanExpression
import com.jetbrains.jbr.reports.dsl.expression.DateExpression
import com.jetbrains.jbr.reports.dsl.expression.IntExpression
import com.jetbrains.jbr.reports.dsl.expression.TextExpression

class FreezeInfo : SearchQueryBlock("freezeInfo", "none") {
    val isEDT = BooleanExpression("isEDT")
    val isBGT = BooleanExpression("isBGT")
    val isKotlinK2 = BooleanExpression("isKotlinK2")
    val freezeTime = IntExpression("freezeTime")
    val sampledTime = IntExpression("sampledTime")
    val samplingRate = IntExpression("samplingRate")
    val gcTime = IntExpression("gcTime")
    /**
     * Several Kotlin names differ from their stored fields (this one, cpuLoad, isIDEClosing,
     * reportId), so use the field string when matching stored data.
     */
    val classLoadingRatio = IntExpression("classLoadingPercentage")
    val cpuLoad = IntExpression("cpuLoadPercentage")
    val isIDEKilled = BooleanExpression("isIDEKilled")
    val isIDEClosing = BooleanExpression("isIDEClosed")
    val reportId = TextExpression("_key")

    val reportedAt = DateExpression("reportedAt")
    val product = TextExpression("product")
    val productVersion = TextExpression("productVersion")
    val javaVersion = TextExpression("javaVersion")
    val javaVMVendor = TextExpression("javaVMVendor")
    val osName = TextExpression("osName")
    val isThreadDumpAvailable = BooleanExpression("isThreadDumpAvailable")
    val isReportFileAvailable = BooleanExpression("isReportFileAvailable")
    val isJFRAvailable = BooleanExpression("isJFRAvailable")
    val isMessageAvailable = BooleanExpression("isMessageAvailable")


    override fun getReportKeysQuery(): String {
        // Reads the inherited property once, so the emptiness check and the inserted text use the
        // same value.
        val condition: String = searchCondition
        // An empty condition drops the clause, leaving a double space: "for f in <collection>
        // return f._key"; condition "x" gives "for f in <collection> filter x return f._key".
        val filter = if (condition.isNotEmpty()) "filter $condition" else ""
        return "for f in $collectionName $filter return f._key"
    }

    /**
     * Same construction as the keys query, but it returns f._id instead of f._key.
     */
    override fun getReportIdsQuery(): String {
        val condition: String = searchCondition
        val filter = if (condition.isNotEmpty()) "filter $condition" else ""
        return "for f in $collectionName $filter return f._id"
    }

}
