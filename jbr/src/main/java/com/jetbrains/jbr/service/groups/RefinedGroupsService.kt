/*
 * Manages user-defined report groups stored in ArangoDB: it looks them up, lists them by version,
 * edits their comment, title and issue fields, creates them from a search query, deletes them and
 * updates them. Creating a group parses the query and runs the resulting database query to collect
 * report ids. It then loads those features and saves the group with edges to each feature and to
 * each matching version. Finally it passes the feature ids to clusterStore.excludeFeatures and
 * recalculates every cluster the returned edges start from. Deletion works the other way: features
 * that no other refined group holds go back to their clusters, and the group is marked DELETED.
 */
package com.jetbrains.jbr.service.groups

import com.arangodb.ArangoDatabase
import com.jetbrains.entity.request.CreateCommentRequest
import com.jetbrains.entity.request.CreateTitleRequest
import com.jetbrains.entity.request.CreateUserDefinedGroupRequestV3
import com.jetbrains.entity.request.CreateYoutrackRequest
import com.jetbrains.entity.request.UpdateUserDefinedGroupRequestV3
import com.jetbrains.entity.response.CreateCommentResponse
import com.jetbrains.entity.response.CreateTitleResponse
import com.jetbrains.entity.response.CreateUserDefinedGroupResponse
import com.jetbrains.entity.response.CreateYoutrackResponse
import com.jetbrains.entity.response.UpdateUserDefinedGroupResponseV3
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.jbr.database.store.UsersStore
import com.jetbrains.jbr.database.store.VersionStore
import com.jetbrains.jbr.reports.dsl.QueryExtractor
import com.jetbrains.reports.model.group.GroupStatus
import com.jetbrains.reports.model.group.LocalVersion
import com.jetbrains.reports.model.group.UserGroupToFeatureEdge
import com.jetbrains.reports.model.group.UserGroupToVersionEdge
import com.jetbrains.reports.model.group.UserReportsGroupExtendedV3
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Features
import org.apache.logging.log4j.LogManager
import java.util.UUID

class RefinedGroupsService(
    private val db: ArangoDatabase,
    private val usersStore: UsersStore,
    private val refinedGroupStore: RefinedGroupStore,
    private val clusterStore: ClusterStore,
    private val featuresStore: FeaturesStore,
    private val versionStore: VersionStore
) {
    fun getGroup(groupKey: String) =
        refinedGroupStore.getGroup(groupKey).let { group ->
            if (group == null) {
                null
            } else {
                // The non-null assertion means a stored group without an _id throws instead of
                // returning null.
                val reports = refinedGroupStore.getReports(group._id!!)
                UserReportsGroupExtendedV3.fromUserReportsGroup(group, reports)
            }
        }

    fun getGroups(): List<UserReportsGroupV2> {
        return refinedGroupStore.getGroups()
    }

    fun getGroups(majorVersion: Int, buildMajor: Int, buildMinor: Int): List<UserReportsGroupV2> {
        val versions = versionStore.getVersions(majorVersion, buildMajor, buildMinor)
        // Zero matches, or several version documents for the same triple, give an empty list
        // rather than groups merged across versions.
        if (versions.size != 1) {
            return emptyList()
        }
        val versionId = versions[0]._id
        return refinedGroupStore.getGroups(versionId!!)

    }

    fun setComment(request: CreateCommentRequest): CreateCommentResponse {
        refinedGroupStore.updateComment(request.groupId, request.comment)
        return CreateCommentResponse(request.groupId, true, null)
    }

    fun setTitle(request: CreateTitleRequest): CreateTitleResponse {
        refinedGroupStore.updateTitle(request.groupId, request.title)
        return CreateTitleResponse(request.groupId, true, null)
    }

    fun setYoutrack(request: CreateYoutrackRequest): CreateYoutrackResponse {
        refinedGroupStore.updateYouTrackIssue(request.groupId, request.youtrackIssue)
        return CreateYoutrackResponse(request.groupId, true, null)
    }

    fun updateReportGroupsWithExcludedFeatures(featureIds: List<String>) {
        val edges = clusterStore.excludeFeatures(featureIds)
        // Only the keys of the count map are used, so each cluster is recalculated once: three
        // edges from two clusters lead to two recalculations.
        val groupsMap = edges.groupingBy {
            it._from
        }.eachCount()
        for (groupId in groupsMap.keys) {
            clusterStore.recalculateUnprocessedReports(groupId)
        }
    }

    fun updateGroup(request: UpdateUserDefinedGroupRequestV3, userId: String): UpdateUserDefinedGroupResponseV3 {
        if (refinedGroupStore.getGroup(request.groupKey) == null) {
            return UpdateUserDefinedGroupResponseV3(false, "Group not found")
        }
        // Update is create-then-delete. The recreated group gets a new random key, not
        // request.groupKey. If creation fails, the old group stays as it was.
        val createGroupRequest = CreateUserDefinedGroupRequestV3(
            request.searchQuery, comment = request.comment, title = request.title, youtrackId = request.youtrackId
        )
        val created = createGroup(createGroupRequest, userId)
        if (created.group == null) {
            return UpdateUserDefinedGroupResponseV3(false, created.error)
        }
        // When deletion fails after a successful create, the new group stays saved and the old one
        // is kept too, yet the response reports failure.
        val status = deleteGroup(request.groupKey)
        return if (status) {
            UpdateUserDefinedGroupResponseV3(true, null)
        } else {
            UpdateUserDefinedGroupResponseV3(false, "Unable to delete previous group")
        }
    }

    fun deleteGroup(groupKey: String): Boolean {
        return try {
            // A missing group and any thrown store error both end in false, so callers cannot tell
            // them apart.
            val group = refinedGroupStore.getGroup(groupKey) ?: return false
            val groupId = group._id!!
            val refinedReportsEdges = refinedGroupStore.getReportEdges(groupId)
            val featureIds = refinedReportsEdges.map { it._to }
            // The edges are read before they are removed, so their targets stay known.
            // findReportEdges runs after the removal, so this group's own edges do not count as
            // held by another group.
            refinedGroupStore.removeReportEdges(groupId)
            val featureIdsForOtherRefinedGroups = refinedGroupStore.findReportEdges(refinedReportsEdges.map { it._to })
            // Example: the group held f1, f2 and f3, and another refined group still holds f2, so
            // only f1 and f3 are passed to includeReports.
            val featureIdsForUpdateInClusters = featureIds.filter { !featureIdsForOtherRefinedGroups.contains(it) }
            val reportGroupEdges = clusterStore.includeReports(featureIdsForUpdateInClusters)
            val reportsByClusters = reportGroupEdges.groupBy { it._from }
            for ((reportGroupId, groupToFeatureEdges) in reportsByClusters) {
                // The count added is the number of returned edges per cluster: two edges from
                // cluster A call addUnprocessedReports(A, 2).
                clusterStore.addUnprocessedReports(reportGroupId, groupToFeatureEdges.size)
            }
            // The group document is kept and only its status changes, after its feature edges are
            // already gone.
            refinedGroupStore.updateGroupStatus(groupKey, GroupStatus.DELETED)
            true
        } catch (e: Exception) {
            logger.error("Unable to remove group", e)
            false
        }
    }

    fun createGroup(request: CreateUserDefinedGroupRequestV3, userId: String): CreateUserDefinedGroupResponse {
        // Only IllegalArgumentException from parsing becomes "Wrong search query"; other
        // exceptions from the parser propagate to the caller.
        val report = try {
            QueryExtractor.extractSearchDefinition(request.searchQuery)
        } catch (e: IllegalArgumentException) {
            logger.error("Wrong search query for group creation, ${request.searchQuery}", e)
            return CreateUserDefinedGroupResponse(null, "Wrong search query")
        }
        val features = try {
            val query = report.getReportIdsQuery()
            // The query's rows are read as plain strings, and those ids are then loaded as
            // Features documents.
            val cursor = db.query(query, String::class.java)
            val ids = cursor.toList()
            featuresStore.getFeaturesByIds(ids)
        } catch (e: Exception) {
            logger.error("Unable to fetch features", e)
            return CreateUserDefinedGroupResponse(null, "Unable to fetch features")
        }

        // A user id with no stored user gives "no-user" rather than failing the creation.
        val userKey = usersStore.getById(userId)?.username ?: "no-user"

        // mostSignificantBits is a signed Long, so the key can contain a minus sign, as in
        // "user--42...".
        val groupKey = "user-" + UUID.randomUUID().mostSignificantBits
        val groupToSave = if (features.isNotEmpty()) {
            RefinedGroupsCommon.fillGroupByFeatures(groupKey, request.title, userKey, features, request.youtrackId, request.comment, report.getReportIdsQuery(), request.searchQuery)
        } else {
            RefinedGroupsCommon.fillEmptyGroup(groupKey, request.title, userKey, request.youtrackId, request.comment, report.getReportIdsQuery(), request.searchQuery)
        }
        // These ids are built from fixed collection names, so they must match the collections the
        // stores write to.
        val groupId = "userReportGroups/$groupKey"
        val edges = features.map { UserGroupToFeatureEdge(groupId, "features/${it._key}") }
        if (features.isNotEmpty()) {
            // The set keeps one entry per distinct version and JBR flag, so ten features from two
            // builds give two candidate version edges.
            val versions = features.map {
                LocalVersion(it.verMajor, it.verBuildMajor, it.verBuildMinor, it.isJBR)
            }.toSet()
            // This runs before the group is saved and outside the try below. Its own errors are
            // logged inside it, and creation goes on without version edges.
            createVersionsEdges(groupId, versions)
        }
        try {
            // The group, then its feature edges, then the cluster exclusion are written in that
            // order. An exception at any step returns "Unable to store group".
            refinedGroupStore.saveGroup(groupToSave)
            refinedGroupStore.saveEdges(edges)
            updateReportGroupsWithExcludedFeatures(features.map { it._id!! })
        } catch (e: Exception) {
            logger.error("Unable to store group", e)
            return CreateUserDefinedGroupResponse(null, "Unable to store group")
        }

        return CreateUserDefinedGroupResponse(groupToSave.toV1(), null)
    }

    /**
     * The recalculated copy is what gets stored, while the caller receives the group object it
     * passed in.
     */
    fun recalculateGroupMetadata(group: UserReportsGroupV2, features: List<Features>): UserReportsGroupV2 {
        refinedGroupStore.updateGroup(group.recalculateWithFeatures(features))
        return group
    }

    private fun createVersionsEdges(groupId: String, versions: Set<LocalVersion>) {
        try {
            // All versions are loaded once and then matched in memory for every requested version.
            val allVersions = versionStore.getVersions()
            val edges = mutableListOf<UserGroupToVersionEdge>()
            for (lv in versions) {
                val matching =
                    allVersions.filter {
                        lv.isJBR == it.isJBR && lv.major == it.major && lv.buildMajor == it.buildMajor && lv.buildMinor == it.buildMinor
                    }
                // A requested version gets an edge only when exactly one stored version matches
                // all four fields.
                val jdkVersion = matching.singleOrNull()
                if (jdkVersion != null) {
                    edges.add(UserGroupToVersionEdge(groupId, jdkVersion._id!!))
                }
            }
            // Every collected edge is saved in one call, and the list may be empty.
            versionStore.saveVersionEdgesForRefinedGroups(edges)
        } catch (e: Exception) {
            logger.error("Unable to create versions", e)
        }
    }

    companion object {
        private val logger = LogManager.getLogger(RefinedGroupsService::class.java)
    }
}
