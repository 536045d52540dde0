/*
 * Keeps refined report groups in an ArangoDB database in step with their stored AQL filters, where
 * each group links to its reports through edges in userGroupToFeature. updateGroups walks every
 * stored group and adds edges only for newly matching reports, while recalculateGroupFilter
 * rebuilds a filter from the group's originalQuery, saves it, reloads the group and replaces all
 * its edges. After edges change, metadata is recalculated through RefinedGroupsService, a
 * refinedGroupUpdates record is written and the affected reports are refreshed. syncExclusions
 * separately sets the excluded flag on groupToFeatures edges by whether the target feature is in
 * any refined group.
 */
package com.jetbrains.jbr.service.groups

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.jbr.reports.dsl.QueryExtractor
import com.jetbrains.jbr.service.groups.model.RefinedGroupUpdate
import com.jetbrains.reports.model.group.GroupToFeatureEdge
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Edge
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.time.LocalDateTime

class RefinedGroupsProcessor(
    private val db: ArangoDatabase,
    private val refinedGroupsService: RefinedGroupsService,
    private val refinedGroupStore: RefinedGroupStore
) {
    /**
     * updateGroup catches its own exceptions, so one failing group does not stop the loop over the
     * remaining groups.
     */
    fun updateGroups() {
        val groups = refinedGroupStore.getGroups()

        groups.forEach { group ->
            updateGroup(group)
        }
    }

    fun syncExclusions() {
        logger.info("Sync exclusions")
        // Both edge collections are loaded fully into memory before any comparison.
        val clusterEdges = db.query("for f in groupToFeatures return f", GroupToFeatureEdge::class.java).toList()
        logger.info("Got cluster edges, ${clusterEdges.size}")

        val refinedGroupEdges = db.query("for f in userGroupToFeature return f", Edge::class.java).toList()
        logger.info("Got refined group edges, ${refinedGroupEdges.size}")

        // Number of refined groups each feature belongs to
        val refinedGroupCountByFeature = refinedGroupEdges.groupBy { it._to }.mapValues { it.value.size }
        // This count is only logged and does not affect the updates below.
        val excludedCount = clusterEdges.filter { it.excluded }.size
        logger.info("Excluded count: $excludedCount")

        // Features that are in a refined group become excluded from their cluster, the rest are included again
        val exclusionFromFalseToTrue = clusterEdges
            .filter { !it.excluded }
            .filter { (refinedGroupCountByFeature[it._to] ?: 0) > 0 }
            .map { it._key }
        val exclusionsFromTrueToFalse = clusterEdges
            .filter { it.excluded }
            .filter { (refinedGroupCountByFeature[it._to] ?: 0) == 0 }
            .map { it._key }
        logger.info("Exclusions from false to true: ${exclusionFromFalseToTrue.size}")
        logger.info("Exclusions from true to false: ${exclusionsFromTrueToFalse.size}")

        var query = """for f in groupToFeatures
    filter f._key in @exclusionFromFalseToTrue
    update {
        _key: f._key,
        excluded: true
    } in groupToFeatures""".trimIndent()
        // The map key must match the @exclusionFromFalseToTrue bind name in the query, and an
        // empty list matches no documents.
        db.query(query, Void::class.java, mapOf("exclusionFromFalseToTrue" to exclusionFromFalseToTrue))

        query = """for f in groupToFeatures
    filter f._key in @exclusionsFromTrueToFalse
    update {
        _key: f._key,
        excluded: false
    } in groupToFeatures""".trimIndent()
        db.query(query, Void::class.java, mapOf("exclusionsFromTrueToFalse" to exclusionsFromTrueToFalse))

        logger.info("Exclusions updated")
    }

    /**
     * Does a full rebuild, unlike updateGroup: all of the group's edges are removed first and then
     * re-created from groupFilter. The two steps are separate queries, so if a later step fails
     * the group can be left with no edges, and the error is only logged.
     */
    private fun recalculateGroup(group: UserReportsGroupV2) {
        logger.info("Recalculate group ${group._key}")
        try {
            var query = """for f in userGroupToFeature
    filter f._from == @groupId
    remove {
        _key: f._key
    } in userGroupToFeature""".trimIndent()
            db.query(query, Void::class.java, mapOf("groupId" to group._id))
            logger.info("Old edges removed")

            // groupFilter must return report ids as strings, which become the _to side of each new
            // edge.
            val currentReportIds = db.query(group.groupFilter, String::class.java).toList()
            val edges = currentReportIds.map { Edge(group._id!!, it) }
            db.collection("userGroupToFeature").insertDocuments(edges)
            logger.info("New edges added, size: ${edges.size}")

            val features = refinedGroupStore.getReports(group._id!!)
            // With no reports returned, metadata, the update record and report refresh are skipped
            // even though the edges were already replaced.
            if(features.isEmpty()) return

            refinedGroupsService.recalculateGroupMetadata(group, features)
            // Records every current report id, whereas updateGroup records only the newly added
            // ones.
            db.collection("refinedGroupUpdates").insertDocument(RefinedGroupUpdate(group._key!!, LocalDateTime.now(), currentReportIds))
            refinedGroupsService.updateReportGroupsWithExcludedFeatures(currentReportIds)
        } catch (e: Exception) {
            logger.error("Unable to recalculate group ${group._key}", e)
        }
    }

    private fun recalculateGroupFilter(group: UserReportsGroupV2) {
        logger.info("Group processing: ${group._key}, ${group.title}")
        // This count is used only in the log line comparing old and new result sizes.
        val currentSearchResultCount = db.query(group.groupFilter, String::class.java).toList().size

        // A parse failure ends the method before anything is written; exceptions other than
        // IllegalArgumentException propagate to the caller.
        val report = try {
            QueryExtractor.extractSearchDefinition(group.originalQuery)
        } catch (e: IllegalArgumentException) {
            logger.error("Wrong query", e)
            return
        }
        val newFilter = report.getReportIdsQuery()
        val newFilterSearchResultCount = db.query(newFilter, String::class.java).toList().size

        logger.info("Old: ${currentSearchResultCount}, new: $newFilterSearchResultCount")
        logger.info(newFilter)


        val updateFilterQuery = """for f in userReportGroups
    filter f._key == @groupKey
    update {
        _key: f._key,
        groupFilter: @newFilter
    }
    in userReportGroups               
""".trimIndent()
        db.query(updateFilterQuery, Void::class.java, mapOf("groupKey" to group._key, "newFilter" to newFilter))

        // The group is reloaded so recalculateGroup runs the filter just saved; the parameter
        // still holds the old groupFilter.
        val group = refinedGroupStore.getGroup(group._key!!)
        if (group != null) {
            recalculateGroup(group)
        }
    }

    private fun updateGroup(group: UserReportsGroupV2) {
        try {
            logger.info("Process group ${group._id}, title: ${group.title}")
            val updatedReportIds = db.query(group.groupFilter, String::class.java).toList()
            // A set gives constant-time membership checks in the filter below.
            val currentReportIds = db.query("for f in userGroupToFeature filter f._from == @groupId return f._to", String::class.java, mapOf("groupId" to group._id)).toSet()
            // Example: filter returns [a, b, c] and existing targets are {a, d}, so new ids are
            // [b, c]; the edge to d is never removed here.
            val newReportIds = updatedReportIds.filterNot { currentReportIds.contains(it) }
            logger.info("Updated: ${updatedReportIds.size}, current: ${currentReportIds.size}, new: ${newReportIds.size}")

            val newEdges = newReportIds.map { Edge(group._id!!, it) }
            // No new reports means metadata and report groups are not recalculated for this group.
            if(newEdges.isEmpty()) {
                logger.info("Nothing to update in group ${group._id}. Skipping")
                return
            }

            logger.info("Adding new edges to group ${group._id}. Edges size: ${newEdges.size}")
            logger.info(newEdges.joinToString(", ", "[", "]"))

            db.collection("userGroupToFeature").insertDocuments(newEdges)
            val features = refinedGroupStore.getReports(group._id!!)
            if(features.isEmpty()) return
            refinedGroupsService.recalculateGroupMetadata(group, features)
            db.collection("refinedGroupUpdates").insertDocument(RefinedGroupUpdate(group._key!!, LocalDateTime.now(), newReportIds))
            refinedGroupsService.updateReportGroupsWithExcludedFeatures(newReportIds)
        } catch (e: Exception) {
            logger.error("Unable to update group ${group._key}", e)
        }
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(RefinedGroupsProcessor::class.java)
    }
}
