/*
 * Moves crash reports out of automatic clusters into a user-defined refined group and lists the
 * versions that refined groups span. Both public assign methods reduce their input to report
 * document ids and hand them to one private method. That method removes the reports' cluster
 * edges, passes the removed count to the cluster's unprocessed-report counter, links each report
 * to the group, and then folds the reports' features into the stored group.
 */
package com.jetbrains.jbr.service.groups

import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.reports.model.group.JBRVersion
import com.jetbrains.reports.model.group.UsedVersions
import com.jetbrains.reports.model.group.UserGroupToFeatureEdge
import org.apache.logging.log4j.LogManager

class RefinedGroupsServiceV3(
    private val featuresStore: FeaturesStore,
    private val clusterStore: ClusterStore,
    private val refinedGroupStore: RefinedGroupStore
) {
    companion object {
        private val logger = LogManager.getLogger(RefinedGroupsServiceV3::class.java)
    }

    fun assignClusterToTheGroup(clusterKey: String, groupKey: String) {
        val keys = clusterStore.getReportIdsForGroup(clusterKey)
        assignReportsToTheGroup(keys, groupKey)
    }


    fun assignReportToTheGroup(reportKey: String, groupKey: String) {
        // The key is prefixed with "features/" to make the id form that excludeReports and
        // getFeaturesByIds take.
        assignReportsToTheGroup(listOf("features/$reportKey"), groupKey)
    }

    private fun assignReportsToTheGroup(reportIds: List<String>, groupKey: String) {
        logger.info("Assign reports $reportIds to group $groupKey")
        val clusterEdges = clusterStore.excludeReports(reportIds)
        logger.info("Retrieved edges: ${clusterEdges.size}")
        // The first distinct source of the removed edges is taken as the cluster; with no edges it
        // is null and no count is updated.
        val clusterId = clusterEdges.map { it._from }.toSet().firstOrNull()
        if (clusterId != null) {
            clusterStore.updateUnprocessedReportsCount(clusterId, clusterEdges.size)
        }
        // Each removed edge's target becomes the target of a new edge from
        // "userReportGroups/$groupKey".
        refinedGroupStore.saveEdges(clusterEdges.map { UserGroupToFeatureEdge("userReportGroups/$groupKey", it._to) })
        val  features = featuresStore.getFeaturesByIds(reportIds)
        val group = refinedGroupStore.getGroup(groupKey)
        // If the group is missing, the new edges stay saved but the group's stored features are
        // not updated.
        if (group != null) {
            val updatedGroup = group.updateWithNewFeatures(features)
            refinedGroupStore.updateGroup(updatedGroup)
        }
    }

    fun getUsedVersions(): UsedVersions {
        val groups = refinedGroupStore.getGroups()
        // Version strings are deduplicated before being parsed with JBRVersion.valueOf.
        val sinceVersions = groups.map { it.sinceVersion }.distinct().map { JBRVersion.valueOf(it) }
        val untilVersions = groups.map { it.untilVersion }.distinct().map { JBRVersion.valueOf(it) }
        return UsedVersions(sinceVersions, untilVersions)
    }
}
