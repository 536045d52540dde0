package com.jetbrains.jbr.service.users

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.DBCollections.READ_CLUSTERS
import com.jetbrains.reports.model.group.ReportGroupReadStatus

class UserInteractionService(
        private val db: ArangoDatabase
) {

    /**
     * Mark report group as read;
     * create read status entry in reference collection
     */
    fun markReportGroupRead(groupId: String, userId: String) {
        // Stored as the reportGroups/ document handle, the form markReportGroupUnread and
        // ReadClusterStore match.
        val readStatus = ReportGroupReadStatus("reportGroups/$groupId", userId)
        db.collection(READ_CLUSTERS).insertDocument(readStatus)
    }

    /**
     * Mark report group as unread;
     * remove read status entry from reference collection
     */
    fun markReportGroupUnread(groupId: String, userId: String) {
        val query = """
            for f in readReportGroups
                filter f.groupId == @groupId and f.userId == @userId
                remove { _key: f._key } in readReportGroups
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

}
