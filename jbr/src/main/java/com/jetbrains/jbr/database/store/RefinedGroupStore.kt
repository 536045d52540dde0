/*
 * Reads and writes report groups in the userReportGroups collection, and the userGroupToFeature
 * edges that link each group (_from) to a feature document (_to), through ArangoDB collection
 * calls or AQL queries with bind parameters. Methods that take a groupKey match the document _key,
 * while those that take a groupId or feature ids match full _id values, so callers must pass the
 * matching form. Each field updater changes one attribute in place and leaves the rest of the
 * stored document as it was. The class holds no state besides the database handle, and saving a
 * group and saving its edges are separate inserts.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.group.GroupStatus
import com.jetbrains.reports.model.group.UserGroupToFeatureEdge
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Features

class RefinedGroupStore(private val db: ArangoDatabase) {
    /**
     * Fetches by document _key, not by the full _id that the edge queries use.
     */
    fun getGroup(groupKey: String): UserReportsGroupV2? {
        return db.collection("userReportGroups").getDocument(groupKey, UserReportsGroupV2::class.java)
    }

    fun saveGroup(group: UserReportsGroupV2) {
        db.collection("userReportGroups").insertDocument(group)
    }

    fun saveEdges(edges: List<UserGroupToFeatureEdge>) {
        db.collection("userGroupToFeature").insertDocuments(edges)
    }

    fun updateGroup(group: UserReportsGroupV2) {
        // updateDocument merges the given fields into the stored document found by group._key, so
        // _key must be set on the passed group.
        db.collection("userReportGroups").updateDocument(group._key, group)
    }

    /**
     * Returns every group whose status is not 2, the number written from GroupStatus.value by
     * updateGroupStatus; a group with no status field is also returned, since a missing value
     * compares unequal to 2 in AQL.
     */
    fun getGroups(): List<UserReportsGroupV2> {
        return db
            .query(
                "for f in userReportGroups filter f.status != 2 return f",
                UserReportsGroupV2::class.java
            )
            .toList()
    }

    /**
     * Works in two steps: it collects the _from ids of userReportGroupsToVersions edges pointing
     * at versionId, a full _id, and then returns those groups; unlike the other getGroups, it
     * applies no status filter.
     */
    fun getGroups(versionId: String): List<UserReportsGroupV2> {
        return db
            .query(
                """
            let ids = (for f in userReportGroupsToVersions filter f._to == @versionId return f._from)
            for f in userReportGroups
                filter f._id in ids
            return f
        """.trimIndent(),
                UserReportsGroupV2::class.java,
                mapOf("versionId" to versionId),
            )
            .toList()
    }

    /**
     * distinct keeps a group linked to several of the given features from appearing twice; an
     * empty featureIds list gives an empty result.
     */
    fun getGroupsByFeatures(featureIds: List<String>): List<UserReportsGroupV2> {
        return db
            .query(
                """let groupIds = (for f in userGroupToFeature filter f._to in @featureIds return distinct f._from)
for g in userReportGroups
    filter g._id in groupIds and g.status != 2
return g""",
                UserReportsGroupV2::class.java,
                mapOf("featureIds" to featureIds),
            )
            .toList()
    }

    /**
     * groupId must be the group's full _id, because it is compared with edge _from values; the
     * matching features come back newest first by reportedAt.
     */
    fun getReports(groupId: String): List<Features> {
        return db
            .query(
                """
            for f in features
                filter f._id in 
                    (for g in userGroupToFeature filter g._from == @groupId return g._to)
                sort f.reportedAt desc
            return f
        """.trimIndent(),
                Features::class.java,
                mapOf("groupId" to groupId),
            )
            .toList()
    }

    fun getReportEdges(groupId: String): List<UserGroupToFeatureEdge> {
        return db
            .query(
                """for f in userGroupToFeature
    filter f._from == @groupId
return f""",
                UserGroupToFeatureEdge::class.java,
                mapOf("groupId" to groupId),
            )
            .toList()
    }

    /**
     * Returns one _to value per edge, so a feature linked from two groups appears twice and
     * feature ids with no edge are absent.
     */
    fun findReportEdges(featureIds: List<String>): List<String> {
        return db
            .query(
                """for f in userGroupToFeature
    filter f._to in @featureIds
return f._to""",
                String::class.java,
                mapOf("featureIds" to featureIds),
            )
            .toList()
    }

    /**
     * Deletes every edge leaving the group; the group document and the features themselves remain.
     */
    fun removeReportEdges(groupId: String) {
        db.query(
            """for f in userGroupToFeature
    filter f._from == @groupId
    remove {
        _key: f._key                    
    } in userGroupToFeature""",
            Void::class.java,
            mapOf(
                "groupId" to groupId,
            ),
        )
    }

    /**
     * If no group has groupKey, the loop matches nothing and nothing is written; the other fields
     * stay untouched.
     */
    fun updateComment(groupKey: String, comment: String) {
        db.query(
            """for f in userReportGroups
    filter f._key == @groupKey
    update {
        _key: f._key,
        comment: @comment
    } in userReportGroups
        """.trimIndent(),
            Void::class.java,
            mapOf("groupKey" to groupKey, "comment" to comment),
        )
    }

    fun updateTitle(
        groupKey: String,
        title: String,
    ) {
        db.query(
            """for f in userReportGroups
    filter f._key == @groupKey
    update {
        _key: f._key,
        title: @title
    } in userReportGroups
        """.trimIndent(),
            Void::class.java,
            mapOf("groupKey" to groupKey, "title" to title),
        )
    }

    fun updateYouTrackIssue(
        groupKey: String,
        youTrackIssue: String,
    ) {
        db.query(
            """
        for f in userReportGroups
            filter f._key == @groupKey
            update {
                _key: f._key,
                youtrackIssue: @youtrack
            } in userReportGroups
        """.trimIndent(),
            Void::class.java,
            mapOf("groupKey" to groupKey, "youtrack" to youTrackIssue),
        )
    }

    /**
     * Stores status.value, the number that getGroups and getGroupsByFeatures compare against 2.
     */
    fun updateGroupStatus(
        groupKey: String,
        status: GroupStatus,
    ) {
        db.query(
            """
        for f in userReportGroups
            filter f._key == @groupKey
            update {
                _key: f._key,
                status: @status
            } in userReportGroups
        """.trimIndent(),
            Void::class.java,
            mapOf("groupKey" to groupKey, "status" to status.value),
        )
    }

    /**
     * Same match as findReportEdges, but returns whole edge documents, so callers can see which
     * group each report belongs to.
     */
    fun getGroupsEdges(reportIds: List<String>): List<Edge> {
        return db
            .query(
                """for f in userGroupToFeature
    filter f._to in @reportIds
    return f""",
                Edge::class.java,
                mapOf("reportIds" to reportIds),
            )
            .toList()
    }
}
