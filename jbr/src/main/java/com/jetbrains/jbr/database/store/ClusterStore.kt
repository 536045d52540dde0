/*
 * Reads and updates report groups and the edges that tie each group to feature documents, each
 * method running one AQL query with bind parameters. Groups are found by key, by a user's
 * bookmarks, by groupFilter or by a major/buildMajor/buildMinor version triple. Edges point from a
 * group _id (_from) to a feature _id (_to) and carry an excluded flag. Callers keep a group's
 * reportsCountUnprocessed in step with that flag: they flip edges with excludeFeatures,
 * excludeReports or includeReports, then adjust the count with recalculateUnprocessedReports,
 * addUnprocessedReports or updateUnprocessedReportsCount, since no method here does both.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.groups.processing.GroupProcessingUtils
import com.jetbrains.jbr.database.DBCollections.CLUSTERS
import com.jetbrains.jbr.database.DBCollections.CLUSTERS_TO_FEATURES_EDGE
import com.jetbrains.jbr.database.DBCollections.CLUSTER_BOOKMARKS
import com.jetbrains.reports.model.group.GroupToFeatureEdge
import com.jetbrains.reports.model.group.ReportsGroup
import com.jetbrains.reports.model.report.Features

class ClusterStore(private val db: ArangoDatabase) {
    fun getGroup(key : String) : ReportsGroup? {
        return db.collection(CLUSTERS).getDocument(key, ReportsGroup::class.java)
    }

    /**
     * Loads the whole collection into memory in one list.
     */
    fun getGroups() : List<ReportsGroup> {
        val query = "for f in ${CLUSTERS} return f"

        return db.query(query, ReportsGroup::class.java).toList()
    }

    /**
     * The subquery first gathers the clusterIds the user bookmarked, and the outer loop then walks
     * the groups. A group bookmarked twice therefore still appears once, and bookmarks pointing at
     * missing groups yield nothing.
     */
    fun getBookmarkedClusters(userId: String) : List<ReportsGroup> {
        val query = """
            let clusterIds = (for f in ${CLUSTER_BOOKMARKS} filter f.userId == @userId return f.clusterId)
            for f in ${CLUSTERS}
                filter f._key in clusterIds
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "userId" to userId
        )

        return db.query(query, ReportsGroup::class.java, bindVars).toList()
    }

    /**
     * Matches only automatically created JBR groups whose groupFilter, derived from the feature by
     * GroupProcessingUtils, and whose full version triple equal the feature's; several groups can
     * match.
     */
    fun getGroupByFeature(feature: Features): List<ReportsGroup> {

        val groupFilter = GroupProcessingUtils.getGroupFilter(feature)

        val query = """
            for f in ${CLUSTERS}
                filter f.groupFilter == @groupFilter and f.majorVersion == @major and
                        f.buildMajor == @buildMajor and f.buildMinor == @buildMinor and
                        f.automaticallyCreated == true and f.isJBR == true
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "groupFilter" to groupFilter,
            "major" to feature.verMajor,
            "buildMajor" to feature.verBuildMajor,
            "buildMinor" to feature.verBuildMinor
        )

        return db.query(query, ReportsGroup::class.java, bindVars).toList()
    }

    /**
     * groupId must be a full _id such as "reportGroups/abc". getReportIdsForGroup instead takes
     * the bare key and builds that _id itself.
     */
    fun getReportEdgesForGroup(groupId: String): List<GroupToFeatureEdge> {
        val query = """
            for f in ${CLUSTERS_TO_FEATURES_EDGE}
                filter f._from == @groupId
            return f
        """.trimIndent()

        return db.query(query, GroupToFeatureEdge::class.java, mapOf("groupId" to groupId)).toList()
    }

    /**
     * Returns the _to ids of excluded and non-excluded edges alike.
     */
    fun getReportIdsForGroup(groupKey: String): List<String> {
        val query = """
            for f in ${CLUSTERS_TO_FEATURES_EDGE}
                filter f._from == @groupId
            return f._to
        """.trimIndent()

        return db.query(query, String::class.java, mapOf("groupId" to "$CLUSTERS/$groupKey")).toList()
    }

    fun getGroupsByGroupFilter(groupFilter: String): List<ReportsGroup> {
        val groupsQuery = """
            for f in ${CLUSTERS}
                filter f.groupFilter == @groupFilter
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "groupFilter" to groupFilter
        )
        return db.query(groupsQuery, ReportsGroup::class.java, bindVars).toList()
    }

    /**
     * Unlike getGroupByFeature, this does not restrict to automatically created or JBR groups.
     */
    fun getGroupsByVersion(major: Int, buildMajor: Int, buildMinor: Int): List<ReportsGroup> {
        val query = """
            for f in ${CLUSTERS}
                filter f.majorVersion == @major and f.buildMajor == @buildMajor and f.buildMinor == @buildMinor
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "major" to major,
            "buildMajor" to buildMajor,
            "buildMinor" to buildMinor
        )

        return db.query(query, ReportsGroup::class.java, bindVars).toList()
    }

    /**
     * Selects automatic JBR groups of the same major version on strictly earlier builds. For major
     * 17, buildMajor 1000 and buildMinor 5, it matches 17/1000/0 through 17/1000/4 and any
     * 17/999/x, but never 17/1000/5 or any other major version.
     */
    fun getGroupsForPreviousVersions(major: Int, buildMajor: Int, buildMinor: Int): List<ReportsGroup> {
        val query = """
            for f in ${CLUSTERS}
                filter f.automaticallyCreated == true and f.isJBR == true and f.majorVersion == @major and
                 (
                    ( f.buildMajor == @buildMajor and f.buildMinor < @buildMinor )
                    or 
                    ( f.buildMajor < @buildMajor )
                 )
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "major" to major,
            "buildMajor" to buildMajor,
            "buildMinor" to buildMinor
        )

        return db.query(query, ReportsGroup::class.java, bindVars).toList()
    }

    /**
     * Returns those of the given ids that have at least one edge with excluded == false. An id
     * with no edges, or only excluded ones, is absent, and duplicates collapse in the Set.
     */
    fun getUnprocessedFeatureIds(featureIds : List<String>): Set<String> {
        val query = "for g in ${CLUSTERS_TO_FEATURES_EDGE} " +
                "filter g._to in @featureIds and g.excluded == false " +
                "return g._to"

        val bindVars = mapOf("featureIds" to featureIds)
        return db.query(query, String::class.java, bindVars).toSet()
    }

    /**
     * New values are computed in Kotlin from the passed group object, not read from the stored
     * document. For a group with 10 reports, 3 unprocessed and 2 ARM, an "ARM" feature writes 11,
     * 4 and 3, and the Intel count stays the same. Arch matching is exact, so any other arch
     * string changes neither counter. lastReportedAt keeps the later of the two times.
     */
    fun updateGroupStatsWithNewFeature(group : ReportsGroup, feature : Features) {
        val query = """
            for f in ${CLUSTERS}
                filter f._key == @groupKey
                update {
                    _key: f._key,
                    lastReportedAt: @lastReportedAt,
                    reportsCountForTheCurrentBuild: @reportsCount,
                    reportsCountUnprocessed: @unprocessedReports,
                    osNames: @osNames,
                    archIntelCount: @archIntelCount,
                    archArmCount: @archArmCount
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupKey" to group._key,
            "lastReportedAt" to maxOf(group.lastReportedAt, feature.reportedAt),
            "reportsCount" to group.reportsCountForTheCurrentBuild + 1,
            "unprocessedReports" to group.reportsCountUnprocessed + 1,
            "archIntelCount" to if (feature.arch == "INTEL") group.archIntelCount + 1 else group.archIntelCount,
            "archArmCount" to if (feature.arch == "ARM") group.archArmCount + 1 else group.archArmCount,
            "osNames" to (group.osNames + feature.osName).toList()
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * Updates every group sharing the groupFilter, whatever its version.
     */
    fun updateVersionsForGroups(groupFilter: String, sinceVersion: String, untilVersion: String) {
        val query = """
            for f in ${CLUSTERS}
                filter f.groupFilter == @groupFilter
                update {
                    _key: f._key,
                    sinceVersion: @sinceVersion,
                    untilVersion: @untilVersion                
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupFilter" to groupFilter,
            "sinceVersion" to sinceVersion,
            "untilVersion" to untilVersion
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * Matches by full _id rather than by key, and also overwrites reportsCountForPreviousBuilds.
     */
    fun updateGroupVersions(groupId: String, sinceVersion: String, untilVersion: String, legacyReports: Int) {
        val query = """
            for f in ${CLUSTERS}
                filter f._id == @groupId
                update {
                    _key: f._key,
                    sinceVersion: @sinceVersion,
                    untilVersion: @untilVersion,
                    reportsCountForPreviousBuilds: @legacyReports
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupId" to groupId,
            "sinceVersion" to sinceVersion,
            "untilVersion" to untilVersion,
            "legacyReports" to legacyReports
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * Only edges still active are flipped. The AQL loop variable f is the document as it was
     * before the update, so the returned edges still show excluded false, and their count is the
     * number newly excluded.
     */
    fun excludeFeatures(featureIds: List<String>): List<GroupToFeatureEdge> {
        val query = """
            for f in ${CLUSTERS_TO_FEATURES_EDGE}
                filter f._to in @featureIds and f.excluded == false
                update {
                    _key: f._key,
                    excluded: true
                } in ${CLUSTERS_TO_FEATURES_EDGE}
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "featureIds" to featureIds
        )

        return db.query(query, GroupToFeatureEdge::class.java, bindVars).toList()
    }

    /**
     * Recounts the group's active edges from scratch. COLLECT WITH COUNT produces a single row
     * even when nothing matches, so [0] yields 0 for a group with no active edges.
     */
    fun recalculateUnprocessedReports(groupId: String) {
        val query = """
            for f in ${CLUSTERS}
                filter f._id == @groupId
                update {
                    _key: f._key,
                    reportsCountUnprocessed: (for g in ${CLUSTERS_TO_FEATURES_EDGE} filter g._from == @groupId and g.excluded == false collect with count into length return length)[0]
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupId" to groupId
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * The addition happens inside the database expression on the stored value, unlike
     * updateGroupStatsWithNewFeature, which sends a value already computed in Kotlin.
     */
    fun addUnprocessedReports(groupId: String, newReports: Int) {
        val query = """
            for f in ${CLUSTERS}
                filter f._id == @groupId
                update {
                    _key: f._key,
                    reportsCountUnprocessed: f.reportsCountUnprocessed + @newReports
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupId" to groupId,
            "newReports" to newReports
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * For example, a stored count of 3 with 5 excluded gives max([-2, 0]) = 0.
     */
    fun updateUnprocessedReportsCount(groupId: String, excludedReportsCount: Int) {
        // the count is clamped so it never drops below zero
        val query = """
            for f in ${CLUSTERS}
                filter f._id == @groupId
                update {
                    _key: f._key,
                    reportsCountUnprocessed: max([f.reportsCountUnprocessed - @excludedReportsCount, 0])
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "groupId" to groupId,
            "excludedReportsCount" to excludedReportsCount
        )

        db.query(query, Void::class.java, bindVars)
    }

    /**
     * Unlike excludeFeatures, this has no excluded filter, so edges that are already excluded are
     * rewritten and returned too; the result size can exceed the number newly excluded.
     */
    fun excludeReports(featureIds: List<String>): List<GroupToFeatureEdge> {
        val query = """
            for f in ${CLUSTERS_TO_FEATURES_EDGE}
                filter f._to in @featureIds
                update {
                    _key: f._key,
                    excluded: true
                } in ${CLUSTERS_TO_FEATURES_EDGE}
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "featureIds" to featureIds
        )

        return db.query(query, GroupToFeatureEdge::class.java, bindVars).toList()
    }

    /**
     * Every matching edge is set active, including ones that already were, and all of them are
     * returned.
     */
    fun includeReports(featureIds: List<String>): List<GroupToFeatureEdge> {
        val query = """
            for f in ${CLUSTERS_TO_FEATURES_EDGE}
                filter f._to in @featureIds
                update {
                    _key: f._key,
                    excluded: false
                } in ${CLUSTERS_TO_FEATURES_EDGE}
            return f
        """.trimIndent()

        val bindVars = mapOf(
            "featureIds" to featureIds
        )

        return db.query(query, GroupToFeatureEdge::class.java, bindVars).toList()
    }

    /**
     * Replaces any earlier comment on the group with the given text.
     */
    fun setComment(clusterKey: String, comment: String) {
        val query = """
            for f in ${CLUSTERS}
                filter f._key == @clusterKey
                update {
                    _key: f._key,
                    comment: @comment
                } in ${CLUSTERS}
        """.trimIndent()

        val bindVars = mapOf(
            "clusterKey" to clusterKey,
            "comment" to comment
        )

        db.query(query, Void::class.java, bindVars)
    }
}
