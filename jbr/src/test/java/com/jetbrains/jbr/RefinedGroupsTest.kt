/*
 * Checks user-defined refined groups over the five Seed reports. Groups are created from a search
 * query, then edited and deleted. Their members leave the unprocessed counts of the clusters
 * Seed.cluster builds. The helpers wrap Seed.run for the group, groups and cluster commands.
 * cluster pairs a cluster's unprocessed count with its excluded keys. The last test fills the
 * refined-group filter table per report, then counts the values over all reports.
 */
package com.jetbrains.jbr

import com.jetbrains.entity.response.CreateUserDefinedGroupResponse
import com.jetbrains.entity.response.UpdateUserDefinedGroupResponseV3
import com.jetbrains.reports.model.common.User
import com.jetbrains.reports.model.group.ReportGroupExtendedV3
import com.jetbrains.reports.model.group.UsedVersions
import com.jetbrains.reports.model.group.UserReportsGroupExtendedV3
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.group.filter.RefinedGroupFilter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * Matches Seed reports 1, 2 and 3, which keep the default OS.
 */
private const val MAC = "features { os { name eq \"OSX\" } }"
/**
 * Matches only Seed report 4.
 */
private const val LINUX = "features { os { name eq \"Linux\" } }"

class RefinedGroupsTest {
    /**
     * Arguments after the query are passed through unchanged. The group in the response must be
     * present.
     */
    private fun Seed.create(user: String, query: String, vararg rest: String) =
        (run("group-create", user, query, *rest) as CreateUserDefinedGroupResponse).group!!

    private fun Seed.group(key: String) = run("group", key) as UserReportsGroupExtendedV3?

    @Suppress("UNCHECKED_CAST")
    private fun Seed.titles(vararg version: String) = (run("groups", *version) as List<UserReportsGroupV2>).map { it.title }.sorted()

    /**
     * Looks a cluster up by version and returns its unprocessed count with the keys excluded from
     * it.
     */
    private fun Seed.cluster(major: Int, minor: Int) = (run("cluster", clusterKey(major, minor)) as ReportGroupExtendedV3)
        .run { group.reportsCountUnprocessed to excludedReports }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `users create, update, list and delete refined groups of the reports a query finds`() {
        val s = Seed().cluster()
        assertEquals(User("u1", "Alice", "users/u1", "u1"), s.run("user-create", "u1", "Alice"))
        assertEquals("Alice", (s.run("user", "u1") as User).name)
        assertNull(s.run("user", "nobody"))

        // The range spans the builds of its members, 17.1087.9 to 17.1087.11, over all three macOS
        // reports.
        val mac = s.create("u1", MAC, "Mac crash", "first", "JBR-1")
        assertEquals(listOf("Mac crash", "u1", 3, "17.1087.9", "17.1087.11", "JBR-1"),
            mac.run { listOf(title, createdBy, reportsCount, sinceVersion, untilVersion, youtrackIssue) })
        // A user that was never created is recorded as no-user.
        val linux = s.create("nobody", LINUX)
        assertEquals("no-user", linux.createdBy)
        assertEquals(setOf("u1", "no-user"), (s.run("reporter-users") as List<String>).toSet())
        // Members come newest first by reportedAt: 3000, 2000, 1000.
        assertEquals(listOf("3", "2", "1"), s.group(mac._key!!)!!.reports.map { it._key })
        assertEquals(listOf("Mac crash", "Untitled"), s.titles())
        // Versions are given as major, buildMajor, buildMinor. Only the macOS group covers
        // 17.1087.9, and only the Linux one covers report 4's 21.500.5.
        assertEquals(listOf("Mac crash"), s.titles("17", "1087", "9"))
        assertEquals(listOf("Untitled"), s.titles("21", "500", "5"))

        s.run("group-comment", mac._key!!, "seen")
        s.run("group-title", mac._key!!, "macOS crash")
        s.run("group-youtrack", mac._key!!, "JBR-2")
        assertEquals(listOf("seen", "macOS crash", "JBR-2"), s.group(mac._key!!)!!.group.run { listOf(comment, title, youtrackIssue) })

        // A query that does not parse leaves the group unchanged, so its title stays Untitled.
        assertEquals(UpdateUserDefinedGroupResponseV3(false, "Wrong search query"), s.run("group-update", "u1", linux._key!!, "features {"))
        assertEquals(listOf("Untitled", "macOS crash"), s.titles())
        assertEquals(UpdateUserDefinedGroupResponseV3(true, null), s.run("group-update", "u1", linux._key!!, "features { isJBR eq false }", "Other"))
        // A successful update leaves status at 2.
        assertEquals(2, s.group(linux._key!!)!!.group.status)
        assertEquals(listOf("Other", "macOS crash"), s.titles())
        assertEquals(true, s.run("group-delete", mac._key!!))
        assertEquals(listOf("Other"), s.titles())
        // For a key with no group, lookup gives null, delete gives false and update gives Group
        // not found.
        assertNull(s.group("user-1"))
        assertEquals(false, s.run("group-delete", "user-1"))
        assertEquals(UpdateUserDefinedGroupResponseV3(false, "Group not found"), s.run("group-update", "u1", "user-1", MAC))
        // group-create reports the same error text as group-update for a query that does not
        // parse.
        assertEquals("Wrong search query", (s.run("group-create", "u1", "features {") as CreateUserDefinedGroupResponse).error)
    }

    @Test
    fun `reports in a refined group leave the unprocessed counts of their clusters and come back when it goes`() {
        val s = Seed().cluster()
        val mac = s.create("u1", MAC)._key!!
        // Creating the macOS group moves reports 1 and 2 out of the 17.1087.9 cluster's count and
        // into its exclusions.
        assertEquals(0 to setOf("1", "2"), s.cluster(17, 9))
        // Adding report 4 by hand widens the group to 4 reports and its range to 21.500.5.
        s.run("group-assign-report", "4", mac)
        assertEquals(0 to setOf("4"), s.cluster(21, 5))
        assertEquals(listOf(4, "17.1087.9", "21.500.5"), s.group(mac)!!.group.run { listOf(reportsCount, sinceVersion, untilVersion) })
        // used-versions lists exactly the group's since and until versions.
        assertEquals(setOf("17.1087.9", "21.500.5"), (s.run("used-versions") as UsedVersions).run { sinceVersions + untilVersions }
            .map { "${it.major}.${it.buildMajor}.${it.buildMinor}" }.toSet())

        s.run("group-delete", mac)
        // Deleting the group returns each report to its cluster: counts 2, 1 and 1, with no
        // exclusions.
        assertEquals(listOf(2 to emptySet<String>(), 1 to emptySet(), 1 to emptySet()), listOf(s.cluster(17, 9), s.cluster(17, 11), s.cluster(21, 5)))

        val empty = s.create("u1", "features { os { name eq \"Solaris\" } }")
        // A query matching nothing gives <empty> as its version and 0 reports.
        assertEquals("<empty>" to 0, empty.sinceVersion to empty.reportsCount)
        // Assigning a whole cluster adds both its reports, and the range shrinks to that one
        // build.
        s.run("group-assign-cluster", s.clusterKey(17, 9), empty._key!!)
        assertEquals(listOf(2, "17.1087.9", "17.1087.9"), s.group(empty._key!!)!!.group.run { listOf(reportsCount, sinceVersion, untilVersion) })
        assertEquals(0 to setOf("1", "2"), s.cluster(17, 9))
    }

    @Test
    fun `updating groups adds newly matching reports and syncing exclusions follows group membership`() {
        val s = Seed().cluster()
        val linux = s.create("u1", LINUX)._key!!
        // Report 6 arrives after the group exists, so only update-groups can bring it in.
        s.db.collection("features").insertDocument(Seed.feature("6", 6000, 21, 500, 6, os = "Linux", signal = "SIGBUS", fn = "bar"))
        s.cluster("6")
        // Before update-groups, report 6 counts as unprocessed in its new cluster.
        assertEquals(1 to emptySet(), s.cluster(21, 6))
        s.run("update-groups")
        // Report 6 is newer, so it lists ahead of 4. The count rises to 2, and 6 is excluded from
        // cluster 21.500.6.
        assertEquals(listOf("6", "4"), s.group(linux)!!.reports.map { it._key })
        assertEquals(2, s.group(linux)!!.group.reportsCount)
        assertEquals(0 to setOf("6"), s.cluster(21, 6))

        // No edge here points at report 1, so every edge gets excluded false. sync-exclusions then
        // leaves 4 and 6 excluded and 17.1087.9 with none.
        s.db.query("for e in groupToFeatures update { _key: e._key, excluded: e._to == 'features/1' } in groupToFeatures", Void::class.java)
        s.run("sync-exclusions")
        assertEquals(listOf(emptySet(), setOf("4"), setOf("6")), listOf(s.cluster(17, 9), s.cluster(21, 5), s.cluster(21, 6)).map { it.second })
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `filters hold the values of JBR reports, and a fill counts them over all reports`() {
        val s = Seed()
        fun filters() = (s.run("filters") as List<RefinedGroupFilter>).map { "${it.type}=${it.value}:${it.count}" }.toSet()
        // Adding report 4 twice leaves one copy of its six values. Non-JBR report 5 adds nothing.
        s.run("filters-add", "4")
        s.run("filters-add", "4")
        s.run("filters-add", "5")
        assertEquals(setOf("JBR_VERSION=21.500.5:null", "SOURCE_LOCATION=:null", "SIGNAL_CODE=0xb:null", "SIGNAL_NAME=SIGBUS:null",
            "OS_KIND=linux:null", "OS_NAME=Linux:null"), filters())
        // The fill counts each value over all five reports, including non-JBR report 5, so Windows
        // appears with count 1 and the set grows to 14.
        s.run("filters-fill")
        val filled = filters()
        assertEquals(14, filled.size)
        assertEquals(true, filled.containsAll(setOf("OS_NAME=OSX:3", "JBR_VERSION=17.1087.9:2", "SIGNAL_CODE=0xb:5", "OS_NAME=Windows:1")))
    }
}
