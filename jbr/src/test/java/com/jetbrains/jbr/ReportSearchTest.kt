/*
 * Seed puts five features rows and a few linked summary, frame and thread documents into a fresh
 * database, then runs App commands on it. cluster groups rows the way ingest does, and clusterKey
 * finds a cluster by version. ReportSearchTest drives search, report and search-result. It covers
 * paging arguments, error responses, the group and unprocessed flags, and a saved search stored in
 * pages of 1000.
 */
package com.jetbrains.jbr

import com.arangodb.ArangoDatabase
import com.jetbrains.entity.request.SearchResult
import com.jetbrains.entity.request.SearchTask
import com.jetbrains.entity.response.SearchFeatureExtendedQueryResponse
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.database.store.*
import com.jetbrains.jbr.service.groups.ReportGroupsUpdateService
import com.jetbrains.jbr.service.reports.ReportsService
import com.jetbrains.jbr.service.versions.VersionsService
import com.jetbrains.reports.model.report.ReportPresentationExtendedV3
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Reports put into a fresh database through the driver, as an import would. */
class Seed {
    val cfg = StandIns.dbConfig()
    val app = App(cfg)
    /**
     * Opened on the same config as app, so the rows inserted here are what the commands read.
     */
    val db: ArangoDatabase = Database(cfg).db()

    init {
        // 1 and 2: one crash on build 17.1087.9; 3: the same crash on 17.1087.11; 4: another crash; 5: not a JBR
        db.collection("features").insertDocuments(listOf(
            feature("1", 1000, 17, 1087, 9, arch = "ARM"), feature("2", 2000, 17, 1087, 9),
            feature("3", 3000, 17, 1087, 11), feature("4", 4000, 21, 500, 5, os = "Linux", signal = "SIGBUS", fn = "bar"),
            feature("5", 5000, 11, 0, 1, jbr = false, os = "Windows"),
        ))
        // Summary 1 gives report 1 its predicted-problem comment.
        db.collection("summary").insertDocument(mapOf("_key" to "1", "comment" to "native crash", "attentionScore" to 7))
        db.collection("frames").insertDocument(mapOf("_key" to "fr1", "function" to "foo_impl", "module" to "libjvm"))
        // Only report 2 is linked to a frame, so frame searches find only it.
        db.collection("frameToFeatures").insertDocument(mapOf("_from" to "frames/fr1", "_to" to "features/2"))
        db.collection("threads").insertDocument(mapOf("_key" to "t1", "name" to "main"))
        // Report 1's single thread, read back as its thread names.
        db.collection("featureToThread").insertDocument(mapOf("_from" to "features/1", "_to" to "threads/t1", "count" to 2))
    }

    /**
     * Passes the string arguments to App.run unchanged.
     */
    fun run(command: String, vararg args: String): Any? = app.run(command, args.toList())

    /** Puts the JBR reports into clusters the way the ingest does. */
    fun cluster(vararg keys: String = arrayOf("1", "2", "3", "4", "5")): Seed = apply {
        // Reports are processed one at a time. A key with no features row fails the non-null
        // assertion.
        val service = ReportGroupsUpdateService(db, VersionsService(db), ClusterStore(db))
        keys.forEach { service.processFeature(FeaturesStore(db).getFeatures(it)!!) }
    }

    /**
     * Takes the first matching key. A version with no cluster makes first() throw.
     */
    fun clusterKey(major: Int, buildMinor: Int): String =
        db.query("for g in reportGroups filter g.majorVersion == $major and g.buildMinor == $buildMinor return g._key", String::class.java).first()

    companion object {
        // Every row shares the signal code, source location, stack module and thread name. Only
        // the version, time, OS, signal, function, arch and JBR flag vary.
        fun feature(key: String, at: Long, major: Int, bMajor: Int, bMinor: Int, jbr: Boolean = true, os: String = "OSX",
                    signal: String = "SIGSEGV", fn: String = "foo", arch: String = "INTEL") = mapOf(
            "_key" to key, "reportedAt" to at, "verMajor" to major, "verBuildMajor" to bMajor, "verBuildMinor" to bMinor,
            "isJBR" to jbr, "osName" to os, "osKind" to os.lowercase(), "signalName" to signal, "signalCode" to "0xb",
            "sourceLocation" to "", "arch" to arch, "stackFunName" to fn, "stackFunKind" to "V", "stackFunModule" to "libjvm",
            "stackFunCompiledBy" to "", "threadName" to "main",
        )
    }
}

class ReportSearchTest {
    private fun SearchFeatureExtendedQueryResponse.keys() = reports.map { it._key }

    @Test
    fun `search finds reports by features and frames and report shows one with its summary and threads`() {
        val s = Seed()
        // Offset and limit follow the query. Offset 1 skips the newest macOS report, 3, leaving 2
        // and 1 out of a count of 3.
        val mac = s.run("search", "features { os { name eq \"OSX\" } }", "1", "2") as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("2", "1"), mac.keys())
        assertEquals(3, mac.count)
        assertEquals(2, mac.limit)
        // A settings block in the query sets the limit. With no offset, the newest report, 3,
        // comes first.
        val limited = s.run("search", "features { os { name eq \"OSX\" } }\nsettings { limit(1) }") as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("3") to 1, limited.keys() to limited.limit)
        assertEquals(listOf("2"), (s.run("search", "frame { function includes \"foo\" }") as SearchFeatureExtendedQueryResponse).keys())

        val report = s.run("report", "1") as ReportPresentationExtendedV3
        assertEquals("native crash", report.predictedProblem?.comment)
        assertEquals(listOf("main"), report.threads)
        assertEquals(9, report.features.verBuildMinor)
        // An unknown key gives null.
        assertNull(s.run("report", "99"))
    }

    @Test
    fun `wrong query and rejected flags come back as error responses, unprocessed filter needs clusters`() {
        val s = Seed().cluster()
        // An unknown field comes back as an error in the response with no reports, not as an
        // exception.
        val wrong = s.run("search", "features { noSuchField eq 1 }") as SearchFeatureExtendedQueryResponse
        assertEquals(true, wrong.error?.contains("Wrong query"))
        assertEquals(emptyList(), wrong.reports)
        // Setting both trailing flags is refused.
        val flags = s.run("search", "features { isJBR eq true }", "0", "10", "true", "true") as SearchFeatureExtendedQueryResponse
        assertEquals("Wrong parameter set", flags.error)
        // The second flag alone lists reports outside refined groups. Before any group exists,
        // that is every JBR report, newest first.
        val all = s.run("search", "features { isJBR eq true }", "0", "10", "false", "true") as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("4", "3", "2", "1"), all.keys())
        s.run("group-create", "u1", "features { os { name eq \"Linux\" } }")
        // Report 4 now belongs to the Linux group, so it drops out.
        val unprocessed = s.run("search", "features { isJBR eq true }", "0", "10", "false", "true") as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("3", "2", "1"), unprocessed.keys())
        // The first flag alone returns the groups, the reports outside them and the edges from
        // group to report.
        val inGroups = s.run("search", "features { isJBR eq true }", "0", "10", "true", "false") as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("Untitled"), inGroups.refinedGroups.map { it.title })
        assertEquals(setOf("features/1", "features/2", "features/3"), inGroups.unprocessedReports.toSet())
        assertEquals(listOf("features/4"), inGroups.reportToGroupEdges.map { it._to })
    }

    @Test
    fun `saved search stores its ids in pages of 1000`() {
        val s = Seed()
        // 1001 more reports on major 18, keyed 6 to 1006 with matching timestamps, so 1006 is the
        // newest.
        s.db.collection("features").insertDocuments((6..1006).map { Seed.feature("$it", it.toLong(), 18, 1, 1) })
        val store = SavedSearchesStore(s.db)
        // A queued task. search runs it before returning, then its status and result count are
        // read back.
        val key = store.saveSearchTask(SearchTask("features { version { major eq 18 } }", false, false, "u1", "queued", 0, 0, 0, 0))
        val service = ReportsService(s.db, LogSummaryStore(s.db), RefinedGroupStore(s.db), ClusterStore(s.db), ThreadsStore(s.db), FeaturesStore(s.db), store)
        service.search(store.getSearchTask(key)!!)
        val task = store.getSearchTask(key)!!
        assertEquals("completed" to 1001, task.status to task.resultCount)
        // Page 0 holds 1000 ids, and page 1 the one left over, the oldest, 6.
        assertEquals(1000, store.getFeatures(key, 0).size)
        assertEquals(listOf("6"), store.getFeatures(key, 1).map { it._key })
        // search-result reads the saved ids, newest first.
        assertEquals("1006", (s.run("search-result", key) as SearchResult).reports.first()._key)
    }
}
