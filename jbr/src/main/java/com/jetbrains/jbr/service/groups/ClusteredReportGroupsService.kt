/*
 * Reads report groups from ClusterStore and turns them into views, marking per-user unread state
 * through ReadClusterStore and attaching features from FeaturesStore for the detailed group.
 * getReportGroups and getReportGroupV3 log any exception and return an empty list or null instead.
 * The bookmark, chain and comment methods let store exceptions propagate.
 */
package com.jetbrains.jbr.service.groups

import com.jetbrains.entity.request.CreateCommentRequest
import com.jetbrains.entity.response.CreateCommentResponse
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.ReadClusterStore
import com.jetbrains.reports.model.group.ReportGroupExtendedV3
import com.jetbrains.reports.model.group.ReportGroupView
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ClusteredReportGroupsService(
  private val clusterStore: ClusterStore,
  private val featuresStore: FeaturesStore,
  private val readClusterStore: ReadClusterStore
) {
  fun getBookmarkedClusters(userId: String): List<ReportGroupView> {
    val result = clusterStore.getBookmarkedClusters(userId)
    // Bookmarked groups are always shown as read, whatever ReadClusterStore holds.
    return result.map { value -> ReportGroupView.fromReportsGroup(value, unread = false) }
  }

  fun getReportGroups(majorVersion: Int, buildMajor: Int, buildMinor: Int, userId: String): List<ReportGroupView> {
    return try {
      val result = clusterStore.getGroupsByVersion(majorVersion, buildMajor, buildMinor)
      // Every group must have a non-null _id; otherwise the !! throws, and the catch turns the
      // whole call into an empty list.
      val readIds = readClusterStore.getReadGroups(result.map { value -> value._id!! }.toList(), userId)
      // For example, if groups a and b come back and only a's id is in readIds, a gets
      // unread=false and b gets unread=true.
      result.map { value -> ReportGroupView.fromReportsGroup(value, unread = !readIds.contains(value._id)) }
    }
    catch (e: Exception) {
      logger.error("Unable to get groups", e)
      emptyList()
    }
  }

  fun getReportGroupV3(groupKey: String): ReportGroupExtendedV3? {
    try {
      val reportGroup = clusterStore.getGroup(groupKey) ?: return null

      val edges = clusterStore.getReportEdgesForGroup(reportGroup._id!!)

      // Features are fetched by the full edge targets, while the excluded set below keeps only the
      // key part, so a target "features/42" is fetched as is and excluded as "42".
      val features = featuresStore.getFeaturesByIds(edges.map { it._to })

      // Edge targets are document ids of the form "collection/key"; keep the key part
      val excludedFeatureIds = edges.filter { it.excluded }.map { it._to.split("/")[1] }.toSet()

      return ReportGroupExtendedV3.fromReportGroup(reportGroup, features, excludedFeatureIds)
    }
    catch (e: Exception) {
      logger.error("Unable to get report group", e)
      return null
    }
  }

  fun getReportsChain(groupKey: String): List<ReportGroupView> {
    val group = clusterStore.getGroup(groupKey)
    if (group != null) {
      // An unknown key gives an empty list; otherwise every group sharing this group's groupFilter
      // is returned, all marked read.
      val groups = clusterStore.getGroupsByGroupFilter(group.groupFilter)
      return groups.map { value -> ReportGroupView.fromReportsGroup(value, unread = false) }.toList()
    }
    return emptyList()
  }

  fun setComment(request: CreateCommentRequest): CreateCommentResponse {
    clusterStore.setComment(request.groupId, request.comment)
    // Success is reported unconditionally with no error, because a failure in setComment surfaces
    // as an exception instead.
    return CreateCommentResponse(request.groupId, true, null)
  }

  companion object {
    private val logger: Logger = LogManager.getLogger(ClusteredReportGroupsService::class.java)
  }
}
