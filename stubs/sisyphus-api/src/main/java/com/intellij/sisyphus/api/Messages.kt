// Stand-in for the outside exception-analyzer client library, written for this project from its
// callers: the request and response messages, shared by the client and the server stand-in.
package com.intellij.sisyphus.api

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

data class Issue(
    val id: Int = 0,
    val projectName: String = "",
    val updateTimestamp: Long = 0,
    val reportsCount: Int = 0,
)

/** A report of an issue; [date] in epoch milliseconds. */
data class Report(val id: Int = 0, val date: Long = 0)

/** Immutable bytes; on the wire a base64 string. */
class ByteString @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    @JsonValue
    fun toByteArray(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?) = other is ByteString && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = "ByteString(size=${bytes.size})"
}

object Issues {
    data class AssignedIssuesRequest(val assigneeId: Int = 0, val fixed: Boolean = false) {
        class Builder internal constructor() {
            private var assigneeId = 0
            private var fixed = false
            fun setAssigneeId(value: Int) = apply { assigneeId = value }
            fun setFixed(value: Boolean) = apply { fixed = value }
            fun build() = AssignedIssuesRequest(assigneeId, fixed)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    data class AssignedIssuesResponse(val issuesList: List<Issue> = emptyList())

    data class IssueReportsRequest(val issueId: Int = 0) {
        class Builder internal constructor() {
            private var issueId = 0
            fun setIssueId(value: Int) = apply { issueId = value }
            fun build() = IssueReportsRequest(issueId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    data class IssueReportsResponse(val reportsList: List<Report> = emptyList())
}

object Reports {
    /** The attachment at [index] of report [reportId]. */
    data class AttachmentRequest(val reportId: Int = 0, val index: Int = 0) {
        class Builder internal constructor() {
            private var reportId = 0
            private var index = 0
            fun setReportId(value: Int) = apply { reportId = value }
            fun setIndex(value: Int) = apply { index = value }
            fun build() = AttachmentRequest(reportId, index)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    data class AttachmentResponse(val attachment: ByteString = ByteString(ByteArray(0)))
}
