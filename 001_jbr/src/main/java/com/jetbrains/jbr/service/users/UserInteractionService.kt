package com.jetbrains.jbr.service.users

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.group.ReportGroupReadStatus

class UserInteractionService(
        private val db: ArangoDatabase
) {

    /**
     * Mark report group as read;
     * create read status entry in reference collection
     */
    fun markReportGroupRead(groupId: String, userId: String) {
        val readStatus = ReportGroupReadStatus(groupId, userId)
        db.collection(USER_REPORT_GROUPS_COLLECTION_NAME).insertDocument(readStatus)
    }

    /**
     * Mark report group as unread;
     * remove read status entry from reference collection
     */
    fun markReportGroupUnread(groupId: String, userId: String) {
        val query = """
            for f in userReportGroups
                filter f.groupId == @groupId and f.userId == @userId
                delete { _key: f._key } in userReportGroups
        """.trimIndent()

        // The group is matched as a reportGroups/ document handle, so callers pass the bare group
        // key.
        db.query(query, String::class.java, mapOf("groupId" to "reportGroups/$groupId", "userId" to userId))
    }

    /**
     * Each author appears once because of distinct, in no guaranteed order.
     */
    fun getReporterUsers(): List<String> {
        val query = "for f in userReportGroups return distinct f.createdBy"
        val cursor = db.query(query, String::class.java)

        return cursor.toList()
    }

    companion object {
        private const val USER_REPORT_GROUPS_COLLECTION_NAME = "userReportGroups"
    }
}
