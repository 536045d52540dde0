/*
 * Stores report stack frames in the frames collection and links them to features documents through
 * frameToFeatures edges, which saveFrameToFeaturesEdges writes in batches. saveFrame stores each
 * distinct frame once, so frames with identical fields share one document. getStackTrace follows
 * the edges back to rebuild a report's ordered trace, and removeFrameEdges deletes them.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Frame

class FrameStore(private val db: ArangoDatabase) {

    fun saveFrame(frame: Frame): Frame {
        // UPSERT looks for a frame matching all seven fields and inserts one only if none exists;
        // the empty UPDATE leaves a match unchanged, so NEW is either the new or the existing
        // document. A different order value makes a separate document.
        val query = """
            upsert {
                order: @order, kind: @kind, function: @function, functionOffset: @functionOffset, module: @module, moduleOffset: @moduleOffset, compiledBy: @compiledBy 
            } insert {
                order: @order, kind: @kind, function: @function, functionOffset: @functionOffset, module: @module, moduleOffset: @moduleOffset, compiledBy: @compiledBy
            } update { } into frames
            options { overwriteMode: 'ignore' }
            let inserted = NEW
            return inserted
        """.trimIndent()
        val bindVars = mapOf(
            "order" to frame.order,
            "kind" to frame.kind,
            "function" to frame.function,
            "functionOffset" to frame.functionOffset,
            "module" to frame.module,
            "moduleOffset" to frame.moduleOffset,
            "compiledBy" to frame.compiledBy
        )
        val queryResult = db.query(query, Frame::class.java, bindVars)
        return queryResult.next()
    }

    fun saveFrameToFeaturesEdges(edges: List<Edge>) {
        db.collection("frameToFeatures").insertDocuments(edges)
    }

    fun getStackTrace(reportKey: String): List<Frame> {
        val query = """
let ids = (for f in frameToFeatures filter f._to == @reportId return f._from)
for f in frames filter f._id in ids sort f.order return f""".trimIndent()
        val queryResult = db.query(query, Frame::class.java, mapOf("reportId" to "features/$reportKey"))
        return queryResult.toList()
    }

    /**
     * Removes all edges in the frameToFeatures collection that point to the given feature.
     */
    fun removeFrameEdges(featureId: String) {
        val query = """
for f in frameToFeatures
    filter f._to == @featureId
    remove {
        _key: f._key
    } in frameToFeatures""".trimIndent()

        db.query(query, Void::class.java, mapOf("featureId" to featureId))
    }
}
