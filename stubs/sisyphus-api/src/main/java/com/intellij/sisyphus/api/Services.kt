// Stand-in for the outside exception-analyzer client library, written for this project from its
// callers: the RPCs the program calls.
package com.intellij.sisyphus.api

object IssuesService {
    /** Issues assigned to a user, optionally only fixed ones. */
    @JvmField
    val ASSIGNED = Rpc("issues", "assigned", Issues.AssignedIssuesRequest::class.java, Issues.AssignedIssuesResponse::class.java)

    /** Reports of one issue. */
    @JvmField
    val REPORTS = Rpc("issues", "reports", Issues.IssueReportsRequest::class.java, Issues.IssueReportsResponse::class.java)
}

object ReportsService {
    /** One attachment of a report, by position. */
    @JvmField
    val ATTACHMENT = Rpc("reports", "attachment", Reports.AttachmentRequest::class.java, Reports.AttachmentResponse::class.java)
}
