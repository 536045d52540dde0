package com.jetbrains.reports.model.report

/**
 * A node of the frame tree that FrameStorageService builds from the reports' stacks: the path from
 * the root to a node is a stack read from its bottom, and [reportIds] are the reports whose stacks
 * pass through the node. [order] is the depth from the stack's bottom.
 */
class FrameNode(
    val kind: Char,
    val function: String?,
    val functionOffset: Int,
    val module: String?,
    val moduleOffset: Int,
    val compiledBy: String?,
    val order: Int,
) {
    val reportIds: MutableSet<String> = linkedSetOf()
    val childNodes: MutableList<FrameNode> = mutableListOf()
    var parent: FrameNode? = null
        private set

    /** The same key as [Frame.getKey] for the same frame fields. */
    val key: String
        get() = Frame.key(kind, function, functionOffset, module, moduleOffset, compiledBy, order)

    fun addReport(reportId: String): FrameNode {
        reportIds.add(reportId)
        return this
    }

    fun addParent(node: FrameNode): FrameNode {
        parent = node
        return this
    }

    /** Adds [node] as a child, or merges its reports into the child that holds the same frame. */
    fun addOrUpdateChild(node: FrameNode): FrameNode {
        val existing = childNodes.find { it.compare(node) }
        if (existing != null) {
            existing.reportIds.addAll(node.reportIds)
        } else {
            childNodes.add(node)
        }
        return this
    }

    /** True when [node] holds the same frame at the same depth. */
    fun compare(node: FrameNode): Boolean = key == node.key

    override fun toString(): String = "FrameNode($key, reports=$reportIds)"
}
