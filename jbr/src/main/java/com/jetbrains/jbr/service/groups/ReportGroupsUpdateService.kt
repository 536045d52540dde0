/*
 * Sorts incoming JBR feature records into report groups stored in ArangoDB and keeps each group's
 * version range and cumulative report counts current. processFeature either links the feature to
 * an existing group found through ClusterStore or creates a new group, and both paths add an edge
 * in groupToFeatures. It then recomputes stats for every group that shares the group's
 * groupFilter. A new group is flagged as a first occurrence when no group of earlier versions
 * matches the feature's top frame. recalculateGroupStats repeats the per-filter computation for
 * all groups and writes them in one bulk update.
 */
package com.jetbrains.jbr.service.groups

import com.arangodb.ArangoCursor
import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.service.versions.VersionsService
import com.jetbrains.reports.model.group.GroupToFeatureEdge
import com.jetbrains.reports.model.group.ReportsGroup
import com.jetbrains.reports.model.report.Features
import org.apache.logging.log4j.LogManager

class ReportGroupsUpdateService(
    private val db: ArangoDatabase,
    private val versionsService: VersionsService,
    private val clusterStore: ClusterStore
) {
    companion object {
        private val logger = LogManager.getLogger(ReportGroupsUpdateService::class.java)
        private const val REPORT_GROUPS_COLLECTION_NAME = "reportGroups"
        private const val GROUP_TO_FEATURES_EDGE_NAME = "groupToFeatures"
    }

    fun processFeature(feature: Features) {
        // Features that are not JBR are ignored, with no group lookup or write.
        if (!feature.isJBR) return
        val groups = clusterStore.getGroupByFeature(feature)

        if (groups.isNotEmpty()) {
            // When several groups match, only the first one gets the feature.
            val group = groups[0]
            updateGroupWithNewFeature(group, feature)
            updateCorrespondingGroups(group)
        } else {
            val group = createNewGroupForFeature(feature)
            updateCorrespondingGroups(group)
        }
    }
    private fun updateGroupWithNewFeature(group: ReportsGroup, feature: Features) {
        val edge = GroupToFeatureEdge("$REPORT_GROUPS_COLLECTION_NAME/${group._key}", "features/${feature._key}", false)

        // The stats update runs only after the edge insert succeeds; any failure is logged and
        // swallowed, so processFeature still recomputes the filter's stats.
        try {
            db.collection(GROUP_TO_FEATURES_EDGE_NAME).insertDocument(edge)
            clusterStore.updateGroupStatsWithNewFeature(group, feature)
            logger.info("Group ${group._key} updated with a feature ${feature._key}")
        } catch (e: Exception) {
            logger.error("Unable to update group. GroupId: ${group._key}, featureKey: ${feature._key}", e)
        }
    }

    private fun createNewGroupForFeature(feature: Features): ReportsGroup {
        // The version record is ensured before earlier versions are looked up for this feature's
        // version.
        versionsService.createVersionIfNotExist(feature.verMajor, feature.verBuildMajor, feature.verBuildMinor,
            isJBR = feature.isJBR)
        val groupsForPreviousVersion = clusterStore.getGroupsForPreviousVersions(feature.verMajor, feature.verBuildMajor, feature.verBuildMinor)
        val isFirstFrameOccurrence = checkTopFrameOccurrenceByPreviousGroups(feature, groupsForPreviousVersion)
        val group = ReportsGroup.fromFeature(feature, isFirstFrameOccurrence)
        val edge = GroupToFeatureEdge("$REPORT_GROUPS_COLLECTION_NAME/${group._key}", "features/${feature._key}", false)

        // A failed save is only logged, and the unsaved group is still returned, so its filter's
        // stats are recomputed anyway.
        try {
            db.collection(REPORT_GROUPS_COLLECTION_NAME).insertDocument(group)
            db.collection(GROUP_TO_FEATURES_EDGE_NAME).insertDocument(edge)
            logger.info("New group ${group._key} created for a feature ${feature._key}")
        } catch (e: Exception) {
            logger.error("Unable to save group for feature ${feature._key}", e)
        }
        return group
    }

    /**
     * Returns true only when no earlier-version group matches on kind, compiler, function name and
     * module, i.e. the frame is new.
     */
    private fun checkTopFrameOccurrenceByPreviousGroups(feature: Features, previousGroups: List<ReportsGroup>): Boolean {
        val count = previousGroups.filter {
            feature.stackFunKind == it.stackFunKind &&
                    feature.stackFunCompiledBy == it.stackFunCompiledBy &&
                    compareStackFunName(feature, it) &&
                    compareStackFunModule(feature, it)
        }.size

        return count == 0
    }

    private fun compareStackFunName(feature: Features, group: ReportsGroup): Boolean {
        // Two names that both start with "0x" count as equal whatever follows, and so do any names
        // when both threads start with "Quic Server on ".
        if (feature.stackFunName.startsWith("0x") && group.stackFunName.startsWith("0x")) return true
        if (feature.threadName.startsWith("Quic Server on ") && group.threadName.startsWith("Quic Server on ")) return true
        return feature.stackFunName == group.stackFunName
    }

    private fun compareStackFunModule(feature: Features, group: ReportsGroup): Boolean {
        // Checking startsWith('(') first guarantees a non-empty string before last(). Modules such
        // as "(abc1" and "(xyz7" count as equal because both start with '(' and end in a digit.
        if (feature.stackFunModule.startsWith('(') && feature.stackFunModule.last().isDigit()
            && group.stackFunModule.startsWith('(') && group.stackFunModule.last().isDigit())return true
        return feature.stackFunModule == group.stackFunModule
    }

    private fun getFeatures(major: Int, buildMajor: Int, buildMinor: Int, isJBR: Boolean): List<Features>{
        val query = """
            for f in features
                filter 
                    f.isJBR == $isJBR and
                    f.verMajor == $major and
                    f.verBuildMajor == $buildMajor and
                    f.verBuildMinor == $buildMinor
            return f
        """.trimIndent()

        return try {
            val cursor: ArangoCursor<Features> = db.query(query, Features::class.java)
            cursor.toList()
        } catch (e: Exception) {
            logger.error("Unable to fetch reports, major: $major, buildMajor: $buildMajor, buildMinor: $buildMinor", e)
            listOf()
        }
    }

    fun recalculateGroupStats() {
        val groups = clusterStore.getGroups()
        logger.info("Found groups: ${groups.size}")
        val filters = groups.distinctBy { it.groupFilter }
            .map { it.groupFilter}.toList()
        logger.info("Group filters: ${filters.size}")
        val ret = mutableListOf<ReportsGroup>()
        var count = 0
        // Groups are processed one distinct groupFilter at a time.
        filters.forEachIndexed { index, groupFilter ->
            val filteredGroups = groups.filter { it.groupFilter == groupFilter }.sorted()
            count += filteredGroups.size
            val minGroup = filteredGroups.first()
            val maxGroup = filteredGroups.last()
            val sinceVersion = "${minGroup.majorVersion}.${minGroup.buildMajor}.${minGroup.buildMinor}"
            val untilVersion = "${maxGroup.majorVersion}.${maxGroup.buildMajor}.${maxGroup.buildMinor}"
            var legacyReports = 0

            // legacyReports is the running total of earlier groups' current-build counts. For
            // counts 3, 5 and 2 the groups get 0, 3 and 8.
            filteredGroups.forEach {
                ret.add(it.updateVersions(sinceVersion, untilVersion, legacyReports))
                legacyReports += it.reportsCountForTheCurrentBuild
            }

            // Progress is logged every 100 filters, starting with index 0.
            if (index % 100 == 0) logger.info("Processed $index filters. Groups: $count")
        }
        logger.info("Processed groups: ${ret.size}")
        // All updated groups are written in one bulk call after every filter is processed.
        db.collection("reportGroups").updateDocuments(ret)
        logger.info("DB updated")
    }

    private fun updateGroupStats(groupFilter: String) {
        // This is the same computation for a single filter, but each group is written separately
        // by _id, which must be non-null. An empty result makes first() throw.
        val groups = clusterStore.getGroupsByGroupFilter(groupFilter).sorted()
        val minGroup = groups.first()
        val maxGroup = groups.last()
        val sinceVersion = "${minGroup.majorVersion}.${minGroup.buildMajor}.${minGroup.buildMinor}"
        val untilVersion = "${maxGroup.majorVersion}.${maxGroup.buildMajor}.${maxGroup.buildMinor}"
        var legacyReports = 0
        groups.forEach {
            clusterStore.updateGroupVersions(it._id!!, sinceVersion, untilVersion, legacyReports)
            legacyReports += it.reportsCountForTheCurrentBuild
        }

    }

    private fun updateCorrespondingGroups(group: ReportsGroup) {
        updateGroupStats(group.groupFilter)
    }
}
