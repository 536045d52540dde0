/*
 * Turns one report's ordered stack frames into a path under a root FrameNode, then stores the
 * frames and the edges that link frames to feature documents. calculateAndSaveFrames first threads
 * the indexed nodes onto the tree, reusing a matching child when exactly one exists.
 * saveFrameNodes then walks the tree breadth-first, saves one Frame per distinct node key, and
 * builds each node's report edges through getFrameToReportEdges. saveFrames is a separate path
 * that saves ready-made frames and links them all to one report's features.
 */
package com.jetbrains.jbr.service.processing

import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Frame
import com.jetbrains.reports.model.report.FrameNode
import com.jetbrains.reports.model.report.FrameToReportEdge
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class FrameStorageService(private val frameStore: FrameStore) {

    fun calculateAndSaveFrames(rootNode: FrameNode, frameNodes: Map<Int, FrameNode>, reportId: String) {
        val rootNodeUpdated = calculateNodes(rootNode, frameNodes, reportId)
        saveFrameNodes(rootNodeUpdated, true)
    }

    fun saveFrames(frames: List<Frame>, reportKey: String) {
        val savedFrames = frames.map { frameStore.saveFrame(it) }
        // Relies on saveFrame returning frames with _id set; each edge points at the features
        // document of reportKey, so key abc gives features/abc.
        val edges = savedFrames.map { Edge(it._id!!, "features/" + reportKey) }
        frameStore.saveFrameToFeaturesEdges(edges)
    }

    private fun saveFrameNodes(rootNode: FrameNode, saveEdges: Boolean): List<Edge>  {
        val queue = ArrayDeque<FrameNode>()
        queue.addLast(rootNode)
        // The shared end node is seeded first, so every call also saves an end frame, and its
        // order is Int.MAX_VALUE.
        val currentFrames = mutableListOf(endNode)
        val frameToReportEdges = ArrayList<FrameToReportEdge>()
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            node.childNodes.forEach { queue.addLast(it) }
            currentFrames.add(node)
            frameToReportEdges.addAll(node.reportIds.map { FrameToReportEdge(node, it) })
        }
        val framesMap = mutableMapOf<String, Frame>()
        for (node in currentFrames) {
            // Nodes sharing a key collapse into one Frame, and the node visited last in
            // breadth-first order wins.
            framesMap[node.key] = Frame(
                kind = node.kind,
                func = node.function,
                funcOffset = node.functionOffset,
                module = node.module,
                moduleOffset = node.moduleOffset,
                compiler = node.compiledBy,
                orderId = node.order)
        }
        val savedFrames = framesMap.values.map { frameStore.saveFrame(it) }.associateBy { Frame.getKey(it) }

        val frameToReportEdgesForDB = getFrameToReportEdges(frameToReportEdges, savedFrames)
        if (saveEdges) {
            frameStore.saveFrameToFeaturesEdges(frameToReportEdgesForDB)
        }
        return frameToReportEdgesForDB
    }

    private fun getFrameToReportEdges(edges: List<FrameToReportEdge>, framesMap: Map<String, Frame>): List<Edge> {
        val ret = ArrayList<Edge>()
        for (ftr in edges) {
            val key = ftr.frame.key
            val frame = framesMap[key]
            // A lookup misses when Frame.getKey of a saved frame differs from the node's key; such
            // edges are dropped and only logged.
            if (frame != null) {
                ret.add(Edge(frame._id!!, "features/" + ftr.reportKey))
            } else {
                logger.error("Frame not found for key=$key")
            }
        }
        return ret
    }

    private fun calculateNodes(rootNode: FrameNode, frameNodes: Map<Int, FrameNode>, reportId: String): FrameNode {
        var currNode = rootNode
        val size = frameNodes.size
        for (i in 0 until size) {
            // Expects keys 0 until size with no gaps; a missing index makes !! throw.
            val node = frameNodes[i]!!
            val foundNodes = currNode.childNodes.filter { it.compare(node) }
            if (foundNodes.size > 1) {
                // With several matches the walk stays at the current node, so the next frame is
                // matched against the same children.
                logger.error("ERROR: found more than 1 nodes for $node")
            } else if (foundNodes.size == 1) {
                val foundNode = foundNodes[0]
                foundNode.addReport(reportId)
                currNode = foundNode
            } else {
                node.addParent(currNode)
                currNode.addOrUpdateChild(node)
                currNode = node
            }
        }
        // The tree is changed in place, and the same root instance is returned.
        return rootNode
    }

    companion object {
        private val endNode = FrameNode('e', "end", 0, "end", 0, "end", Int.MAX_VALUE)
        private val logger: Logger = LogManager.getLogger(FrameStorageService::class.java)
    }
}
