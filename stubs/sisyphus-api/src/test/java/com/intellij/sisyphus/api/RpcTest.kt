// Tests of the stand-in for the outside exception-analyzer client library, written for this project.
package com.intellij.sisyphus.api

import kotlin.test.Test
import kotlin.test.assertEquals

class RpcTest {
    /** Sends [request] and [response] through the rpc's parsers; they must come back as [expected]. */
    private fun <Q, R> roundTrip(rpc: Rpc<Q, R>, request: Q, expected: Q, response: R) {
        assertEquals(expected, rpc.requestParser().restore(rpc.requestParser().dump(request).inputStream()))
        assertEquals(response, rpc.responseParser().restore(rpc.responseParser().dump(response).inputStream()))
    }

    @Test
    fun `requests and responses come back equal through each rpc`() {
        roundTrip(
            IssuesService.ASSIGNED,
            Issues.AssignedIssuesRequest.newBuilder().setAssigneeId(42).setFixed(true).build(),
            Issues.AssignedIssuesRequest(assigneeId = 42, fixed = true),
            Issues.AssignedIssuesResponse(listOf(Issue(7, "JBR", 1_700_000_000_000L, 3), Issue(8, "Other", 5L, 0))),
        )
        roundTrip(
            IssuesService.REPORTS,
            Issues.IssueReportsRequest.newBuilder().setIssueId(7).build(),
            Issues.IssueReportsRequest(issueId = 7),
            Issues.IssueReportsResponse(listOf(Report(1001, 1_672_524_000_001L), Report(1002, 1L))),
        )
        roundTrip(
            ReportsService.ATTACHMENT,
            Reports.AttachmentRequest.newBuilder().setReportId(1001).setIndex(2).build(),
            Reports.AttachmentRequest(reportId = 1001, index = 2),
            Reports.AttachmentResponse(ByteString(byteArrayOf(0, -1, 65, 10))),
        )
    }
}
