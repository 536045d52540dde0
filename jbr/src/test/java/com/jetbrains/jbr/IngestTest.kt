/*
 * Runs the ingest command over a copy of the resource report files, then checks the database and
 * the stored files. ingest() resets the JBR_REPORTS_DIR folder, copies the resources there and
 * returns the keys the command reports. The AQL helpers stringify and sort results, so checks do
 * not depend on query order. The first test ingests twice to show a second pass adds nothing. The
 * second reads stack traces, macOS crash text and search results back through other commands.
 */
package com.jetbrains.jbr

import com.jetbrains.entity.response.SearchFeatureExtendedQueryResponse
import com.jetbrains.jbr.config.StorageConfig
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.service.processing.model.MacOSCrashReportSummary
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.Frame
import software.amazon.awssdk.services.s3.S3Client
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Ingests the exported reports of resources/reports from JBR_REPORTS_DIR into a fresh database. */
class IngestTest {
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)
    /**
     * Lazy, so the handle opens on first use rather than when the test object is built.
     */
    private val db by lazy { Database(cfg).db() }
    /**
     * The folder holding 7001.json is taken as the whole set of report files.
     */
    private val data = File(javaClass.getResource("/reports/7001.json")!!.toURI()).parentFile

    private fun ingest(): List<*> {
        val dir = File(System.getenv("JBR_REPORTS_DIR"))
        // Deleting first means each run starts from exactly the resource files, whatever an
        // earlier run left behind.
        dir.deleteRecursively()
        data.copyRecursively(dir)
        return app.run("ingest", emptyList()) as List<*>
    }

    private fun aql(query: String) = db.query(query, Any::class.java).toList().map { it?.toString() }.sortedBy { it }
    /**
     * Counts the edges in coll that point at features/<key>.
     */
    private fun edgesTo(coll: String, key: String) = aql("for e in $coll filter e._to == 'features/$key' return e._from").size
    private fun features(key: String) = db.collection("features").getDocument(key, Features::class.java)

    @Test
    fun `ingest stores three reports with their details and files, once`() {
        // Ingest returns four keys, yet only three reports reach reports, features and summary.
        // 7004 is returned without being stored.
        assertEquals(listOf("7001", "7002", "7003", "7004"), ingest().map { it.toString() }.sorted())
        for (coll in listOf("reports", "features", "summary")) assertEquals(listOf("7001", "7002", "7003"), aql("for d in $coll return d._key"))

        val mac = features("7001")
        assertEquals(listOf(17, 1087, 11), listOf(mac.verMajor, mac.verBuildMajor, mac.verBuildMinor))
        assertEquals(listOf("OSX", "ARM", "SIGSEGV", "AWT-EventQueue-0"), listOf(mac.osName, mac.arch, mac.signalName, mac.threadName))
        assertEquals(listOf(true, true, false), listOf(mac.isFullLogAvailable, mac.isJbrErrAvailable, mac.isProcessCrashAvailable))
        val win = features("7002")
        assertEquals(listOf("Windows", "EXCEPTION_ACCESS_VIOLATION", "21"), listOf(win.osName, win.signalName, win.verMajor.toString()))
        val ips = features("7003")
        // 7003 has only a process crash, so it has no full log and a verMajor of -1.
        assertEquals(listOf(false, true, -1), listOf(ips.isFullLogAvailable, ips.isProcessCrashAvailable, ips.verMajor))

        assertEquals(listOf("AWT-EventQueue-0", "main"), aql("for t in threads return t.name"))
        assertEquals(2, aql("for e in featureToThread filter e._from == 'features/7001' return e._to").size)
        assertEquals(listOf("Loaded shared library libawt_lwawt.dylib", "loading class java/lang/Foo"), aql("for e in events return e.message"))
        assertEquals(2, edgesTo("eventToFeature", "7001"))
        assertEquals(3, edgesTo("frameToFeatures", "7001"))
        assertEquals(2, edgesTo("frameToFeatures", "7002"))
        assertEquals(listOf("[java.lang.IllegalStateException, bad: x]"), aql("for j in jbrErr filter j._key == '7001' return [j.exceptionName, j.exceptionMessage]"))
        assertEquals(1, edgesTo("jbrErrJavaFramesToFeatures", "7001"))
        assertEquals(2, edgesTo("jbrErrNsFramesToFeatures", "7001"))
        assertEquals(listOf("EXC_BAD_ACCESS"), aql("for m in macOsCrashReports filter m._key == '7003' return m.exceptionType"))
        assertEquals(listOf("idea"), aql("for m in macOsCrashMetadata filter m._key == '7003' return m.appName"))

        // Each s3-* command reads back an uploaded file by its prefixed name, and the text must
        // equal the source file.
        assertEquals(File(data, "7001-crash.txt").readText(), app.run("s3-crash-log", listOf("crash-7001.txt")))
        assertEquals(File(data, "7002-crash.txt").readText(), app.run("s3-crash-log", listOf("crash-7002.txt")))
        assertEquals(File(data, "7001-jbr_err.txt").readText(), app.run("s3-jbr-err", listOf("jbr-err-7001.txt")))
        assertEquals(File(data, "7003-process_crash.txt").readText(), app.run("s3-process-crash", listOf("process-crash-7003.txt")))
        // 7003 had no crash log, so there is no object and the command returns null.
        assertNull(app.run("s3-crash-log", listOf("crash-7003.txt")))
        // The idea.log of 7002 sits in a separate bucket with no read command. A plain S3 client
        // with path-style access fetches it instead.
        val other = S3Client.builder().forcePathStyle(true).build()
            .getObjectAsBytes { it.bucket(StorageConfig.loadConfig().otherJbrReportFilesBucketName).key("idea.log-7002.txt") }
        assertEquals(File(data, "7002-idea.log").readText(), other.asUtf8String())

        // the two JBR reports (17 and 21) make two clusters; the process-crash-only report is not JBR
        assertEquals(listOf("features/7001", "features/7002"), aql("for e in groupToFeatures return e._to"))
        // One report group per cluster, so two groups.
        assertEquals(2, aql("for g in reportGroups return g._key").size)
        // Filter values include the version joined as major.buildMajor.buildMinor, the signal name
        // and the OS names.
        val filters = aql("for f in refinedGroupFilters return f.value")
        for (v in listOf("17.1087.11", "21.509.4", "SIGSEGV", "OSX", "Windows")) assertContains(filters, v)

        // Collection sizes after the first pass, to compare with those after the second.
        val counts = listOf("features", "frames", "frameToFeatures", "events", "threads", "jbrErrNsFrames", "reportGroups", "refinedGroupFilters")
            .map { aql("for d in $it return d._id").size }
        // The second pass returns only 7004 and every listed collection keeps its size, so stored
        // reports are not added again.
        assertEquals(listOf("7004"), ingest().map { it.toString() })
        assertEquals(counts, listOf("features", "frames", "frameToFeatures", "events", "threads", "jbrErrNsFrames", "reportGroups", "refinedGroupFilters")
            .map { aql("for d in $it return d._id").size })
    }

    @Test
    fun `report details after ingest`() {
        ingest()
        // Frames of 7001 come back in their stored order.
        val stack = app.run("stack-trace", listOf("7001")) as List<*>
        assertEquals(
            listOf("sun.lwawt.macosx.CPlatformWindow.nativeSetBounds(J)V", "Java_sun_lwawt_macosx_CPlatformWindow_nativeSetBounds", "__pthread_kill"),
            stack.map { (it as Frame).function },
        )
        // Text rendered from the macOS crash report stored for 7003.
        val text = app.run("macos-text", listOf("7003")) as String
        assertContains(text, "Thread 0 Crashed:: Java: GC Thread#3\n")
        // A frame with no image or symbol prints ??? in each of its columns.
        assertContains(text, Regex("""0   libawt\.dylib +0x180001000 G1Par::do \+ 8\n1   \?\?\? +\?\?\? \?\?\?\n"""))
        // Processing the raw file directly must give the same text as the stored report.
        val summary = app.run("macos-crash", listOf(File(data, "7003-process_crash.txt").path)) as MacOSCrashReportSummary
        assertEquals(text, summary.textRepresentation)
        // A search on macOS process fields finds only 7003, whose process path contains IDEA.app.
        val byPath = app.run("search", listOf("macOSProcess { process { path includes \"IDEA.app\" } }")) as SearchFeatureExtendedQueryResponse
        assertEquals(listOf("7003"), byPath.reports.map { it._key })
    }
}
