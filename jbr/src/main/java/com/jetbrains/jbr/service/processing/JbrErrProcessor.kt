/*
 * Stores a parsed .jbrerr report in ArangoDB after decoding the bytes as UTF-8; content the parser
 * rejects writes nothing. For an accepted report it inserts one jbrErr document and upserts each
 * Java and native frame into a shared collection. It then links every frame to the feature
 * document features/<reportKey> with an edge and finally sets isJbrErrAvailable on that feature.
 * Frames are deduplicated by content across reports, while edges record each occurrence.
 */
package com.jetbrains.jbr.service.processing

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.service.processing.model.JbrErr
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.JbrErrJavaFrame
import com.jetbrains.reports.model.report.NSNativeFrame

/**
 * Service responsible for processing of .jbrerr macOS crash reports
 */
class JbrErrProcessor(
    private val db: ArangoDatabase,
) {

    fun processJbrErr(bytes: ByteArray, reportKey: String) {
        val rawContent = String(bytes, Charsets.UTF_8)
        val context = JbrErrParser.parseJbrErr(reportKey, rawContent)
        if (context != null) {
            // This is the feature id in collection/key form, used as one end of each edge and to
            // find the feature to flag.
            val reportId = "features/" + reportKey
            val jbrErr = JbrErr(
                context.exceptionName,
                context.exceptionMessage,
                "jbrErr/" + reportKey,
                reportKey,
            )
            db.collection("jbrErr").insertDocument(jbrErr)
            saveJavaFrames(context.javaFrames, reportId)
            saveNSFrames(context.nativeFrames, reportId)
            updateReport(reportId)
        }
    }

    private fun saveJavaFrames(javaFrames: List<JbrErrJavaFrame>, reportId: String) {
        // The upsert matches on all four fields, so an identical frame from any report reuses the
        // stored document, and the empty update leaves it unchanged. Otherwise a new document is
        // inserted, and either way the query returns that document's _id.
        val query = """
            upsert { module: @module, method: @method, className: @className, lineNumber: @lineNumber }
            insert { module: @module, method: @method, className: @className, lineNumber: @lineNumber }
            update { } into jbrErrJavaFrames
            options { overwriteMode: "ignore" }
            let inserted = NEW
            return inserted._id
        """.trimIndent()

        val frameToFeatureEdge = mutableListOf<Edge>()
        for (frame in javaFrames) {
            val bindVars = mapOf(
                "module" to frame.module,
                "method" to frame.method,
                "className" to frame.className,
                "lineNumber" to frame.lineNumber,
            )
            val cursor = db.query(query, String::class.java, bindVars)
            // Each upsert returns one _id, so a frame repeated within a report gets one edge per
            // occurrence.
            val jbrErrJavaFrameId = cursor.next()!!
            val edge = Edge(jbrErrJavaFrameId, reportId)
            frameToFeatureEdge.add(edge)
        }

        if (frameToFeatureEdge.isNotEmpty()) {
            // Edges go in as one batch after all upserts and are skipped when the report has no
            // Java frames.
            db.collection("jbrErrJavaFramesToFeatures").insertDocuments(frameToFeatureEdge)
        }
    }

    private fun saveNSFrames(nsFrames: List<NSNativeFrame>, reportId: String) {
        // Native frames are also matched on their frame number, so the same function at a
        // different stack position is stored as a separate document.
        val query = """
            upsert { number: @number, module: @module, moduleOffset: @moduleOffset, function: @function, functionOffset: @functionOffset }
            insert { number: @number, module: @module, moduleOffset: @moduleOffset, function: @function, functionOffset: @functionOffset }
            update { } into jbrErrNsFrames
            options { overwriteMode: "ignore" }
            let inserted = NEW
            return inserted._id
        """.trimIndent()

        val frameToFeatureEdges = mutableListOf<Edge>()
        for (frame in nsFrames) {
            val bindVars = mapOf(
                "number" to frame.number,
                "module" to frame.module,
                "moduleOffset" to frame.moduleOffset,
                "function" to frame.function,
                "functionOffset" to frame.functionOffset,
            )
            val cursor = db.query(query, String::class.java, bindVars)
            val nsFrameId = cursor.next()!!
            val edge = Edge(nsFrameId, reportId)
            frameToFeatureEdges.add(edge)
        }

        if (frameToFeatureEdges.isNotEmpty()) {
            db.collection("jbrErrNsFramesToFeatures").insertDocuments(frameToFeatureEdges)
        }
    }

    private fun updateReport(reportId: String) {
        // Sets the flag on the feature whose _id matches; if none matches, the query changes
        // nothing.
        val query = """
            for f in features
                filter f._id == @reportId
                update {
                    _key: f._key,
                    isJbrErrAvailable: true
                } in features                            
        """.trimIndent()

        val bindVars = mapOf(
            "reportId" to reportId
        )
        db.query(query, String::class.java, bindVars)
    }
}
