/*
 * Checks the cluster commands end to end on a Seed holding seeded reports. The tests cover
 * clustering by crash and build, chaining clusters across builds, per-user read marks and
 * bookmarks, recalculation of group statistics, and per-version counters of clusters with
 * unprocessed reports. Each test starts from a fresh Seed().cluster().
 */
package com.jetbrains.jbr

import com.jetbrains.entity.request.BookmarkCreationRequest
import com.jetbrains.reports.model.group.JDKVersion
import com.jetbrains.reports.model.group.JDKVersion2
import com.jetbrains.reports.model.group.ReportGroupExtendedV3
import com.jetbrains.reports.model.group.ReportGroupView
import com.jetbrains.reports.model.group.ReportsGroup
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ClustersTest {
    /**
     * The cast is unchecked, so a wrong element type fails only when a view's fields are read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Seed.views(command: String, vararg args: String) = run(command, *args) as List<ReportGroupView>

    @Test
    fun `reports of one crash and build form a cluster, chained across builds, with comment, read marks and bookmarks`() {
        val s = Seed().cluster()
        val old = s.clusterKey(17, 9)
        val view = s.views("clusters", "17", "1087", "9", "u1").single()
        // Expects the build-9 cluster to hold two reports, one Intel and one ARM, and to be unread
        // for u1 before any mark is set.
        assertEquals(listOf(old, 2, 1, 1, true), view.group.run { listOf(_key, reportsCountForTheCurrentBuild, archIntelCount, archArmCount) } + view.unread)
        val cluster = s.run("cluster", old) as ReportGroupExtendedV3
        assertEquals(setOf("1", "2"), cluster.reports.map { it._key }.toSet())
        assertNull(s.run("cluster", "nope"))
        // The chain links the build-9 cluster with the build-11 cluster of the same crash.
        assertEquals(listOf(9, 11), s.views("cluster-chain", old).map { it.group.buildMinor }.sorted())

        s.run("cluster-comment", old, "known")
        assertEquals("known", (s.run("cluster", old) as ReportGroupExtendedV3).group.comment)

        s.run("mark-read", old, "u1")
        assertEquals(false, s.views("clusters", "17", "1087", "9", "u1").single().unread)
        // Read marks are per user: u1 marking the cluster read leaves it unread for u2.
        assertEquals(true, s.views("clusters", "17", "1087", "9", "u2").single().unread)
        s.run("mark-unread", old, "u1")
        assertEquals(true, s.views("clusters", "17", "1087", "9", "u1").single().unread)

        assertEquals(old, (s.run("bookmark-add", old, "u1") as BookmarkCreationRequest).clusterId)
        // Adding the same bookmark a second time still lists the cluster only once.
        s.run("bookmark-add", old, "u1")
        assertEquals(listOf(old), s.views("bookmarked-clusters", "u1").map { it.group._key })
        s.run("bookmark-remove", old, "u1")
        assertEquals(emptyList(), s.views("bookmarked-clusters", "u1"))
    }

    @Test
    fun `recalculated stats give each cluster of a chain its version range and the reports of older builds`() {
        val s = Seed().cluster()
        // another build of the first crash, older by number (10 < 9 as text) and added last
        s.db.collection("features").insertDocument(Seed.feature("6", 6000, 17, 1087, 10))
        s.cluster("6")
        // Blanks the version range and previous-build count in every stored group, so the
        // assertions below pass only if recalculation rebuilds them.
        s.db.query("for g in reportGroups update { _key: g._key, sinceVersion: '', untilVersion: '', reportsCountForPreviousBuilds: 0 } in reportGroups", Void::class.java)
        assertEquals("done", s.run("recalculate-group-stats"))
        val chain = s.views("cluster-chain", s.clusterKey(17, 9)).map { it.group }.sortedBy { it.buildMinor }
        // Counts accumulate in numeric build order. Build 9 has 0 earlier reports, build 10 has
        // build 9's two, and build 11 has those two plus build 10's one, making three.
        assertEquals(listOf(0 to 9, 2 to 10, 3 to 11), chain.map { it.reportsCountForPreviousBuilds to it.buildMinor })
        assertEquals(setOf("17.1087.9" to "17.1087.11"), chain.map { it.sinceVersion to it.untilVersion }.toSet())
        val other = s.run("cluster", s.clusterKey(21, 5)) as ReportGroupExtendedV3
        // A cluster with a single build gets equal lower and upper bounds.
        assertEquals("21.500.5" to "21.500.5", other.group.sinceVersion to other.group.untilVersion)
        // the non-JBR report makes no cluster
        assertEquals(4, s.db.query("for g in reportGroups return g", ReportsGroup::class.java).toList().size)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `versions of clusters are listed with the number of clusters still holding unprocessed reports`() {
        val s = Seed().cluster()
        s.run("version-create", "17", "1087", "9", "true")
        s.run("version-create", "11", "0", "1", "false")
        val versions = (s.run("versions") as List<JDKVersion>).map { "${it.major}.${it.buildMajor}.${it.buildMinor}.${it.isJBR}" }
        assertEquals(listOf("11.0.1.false", "17.1087.11.true", "17.1087.9.true", "21.500.5.true"), versions.sorted())
        s.run("group-assign-report", "4", "none")
        s.run("update-unprocessed-counters")
        val counters = (s.run("versions2") as List<JDKVersion2>).associate { "${it.major}.${it.buildMinor}" to it.unprocessedClusters }
        // After the recount, 17.9 and 17.11 each hold one cluster with unprocessed reports, while
        // 21.5 and 11.1 hold none.
        assertEquals(mapOf("17.9" to 1, "17.11" to 1, "21.5" to 0, "11.1" to 0), counters)
    }
}
