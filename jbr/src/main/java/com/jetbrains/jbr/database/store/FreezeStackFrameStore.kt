/*
 * Stores each distinct freeze stack frame once in the freezeStackFrames collection and writes
 * batches of frameToFreeze edges. saveFrame returns the stored document's key rather than the
 * frame itself.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.freeze.StackTraceElement
import com.jetbrains.reports.model.report.Edge

class FreezeStackFrameStore(private val db: ArangoDatabase) {

    fun saveFrame(frame: StackTraceElement): String {
        // UPSERT matches on all six fields and inserts a document only when none matches; the
        // empty UPDATE leaves an existing match as it is, so NEW is that match or the new
        // document.
        val query = """
            upsert {
                order: @order, moduleName: @moduleName, fileName: @fileName, methodName: @methodName, lineNumber: @lineNumber, isNativeMethod: @isNativeMethod                
            } insert {
                order: @order, moduleName: @moduleName, fileName: @fileName, methodName: @methodName, lineNumber: @lineNumber, isNativeMethod: @isNativeMethod
            } update { } into freezeStackFrames
            let inserted = NEW
            return inserted""".trimIndent()

        val bindVars = mapOf(
            "order" to frame.order,
            "moduleName" to frame.moduleName,
            "fileName" to frame.fileName,
            "methodName" to frame.methodName,
            "lineNumber" to frame.lineNumber,
            "isNativeMethod" to frame.isNativeMethod
        )
        val queryResult = db.query(query, StackTraceElement::class.java, bindVars)
        val ret = queryResult.next()
        // The !! throws if the returned document carries no key.
        return ret._key!!
    }

    fun saveFrameToFreezeEdges(edges: List<Edge>) {
        db.collection("frameToFreeze").insertDocuments(edges)
    }
}
