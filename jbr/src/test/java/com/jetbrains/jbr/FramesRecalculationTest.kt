/*
 * Checks the frames-recalculation command. It takes a folder as its only argument and rebuilds
 * frame edges from the crash-<key>.txt files there, for features rows whose isFullLogAvailable is
 * set. The first test seeds a stale frame edge and reads the result back through stack-trace. The
 * second puts a directory where a log should be, so reading fails.
 */
package com.jetbrains.jbr

import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.Frame
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Job 18: frame edges rebuilt from the crash logs of a folder (crash-<key>.txt). */
class FramesRecalculationTest {
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)

    @Test
    fun `frame edges are rebuilt from stored crash logs, in the order ingest stores them`() {
        val db = Database(cfg).db()
        db.collection("features").insertDocument(Features(_key = "7001", isFullLogAvailable = true))
        db.collection("features").insertDocument(Features(_key = "7009", isFullLogAvailable = true)) // no file: skipped
        // A stale frame is linked to 7001 before the run. The exact three-frame list expected
        // below shows the run replaces edges rather than adding to them.
        val stale = FrameStore(db).saveFrame(Frame('C', "stale", 0, "old.dylib", 0, null, 0))
        FrameStore(db).saveFrameToFeaturesEdges(listOf(Edge(stale._id!!, "features/7001")))
        val dir = Files.createTempDirectory("crash-logs").toFile()
        // The resource log is renamed to the crash-<key>.txt form, which the command matches to a
        // feature key.
        File(javaClass.getResource("/reports/7001-crash.txt")!!.toURI()).copyTo(File(dir, "crash-7001.txt"))

        assertEquals("done", app.run("frames-recalculation", listOf(dir.path)))
        // order is the depth from the stack's bottom, as ingest stores it (IngestTest)
        assertEquals(
            listOf("sun.lwawt.macosx.CPlatformWindow.nativeSetBounds(J)V" to 0, "Java_sun_lwawt_macosx_CPlatformWindow_nativeSetBounds" to 1, "__pthread_kill" to 2),
            (app.run("stack-trace", listOf("7001")) as List<*>).map { (it as Frame).function to it.order },
        )
        // 7009 has no log file, so it ends with no frames instead of an error.
        assertEquals(0, (app.run("stack-trace", listOf("7009")) as List<*>).size)
    }

    @Test
    fun `a log that cannot be read ends the run with its error`() {
        Database(cfg).db().collection("features").insertDocument(Features(_key = "7002", isFullLogAvailable = true))
        val dir = Files.createTempDirectory("crash-logs")
        // A directory named like a log cannot be read as text, and that is what makes the run
        // fail.
        Files.createDirectory(dir.resolve("crash-7002.txt"))
        // The run goes to another thread with a 60-second get, so a run that hangs instead of
        // failing cannot stall the test. Its error arrives wrapped in ExecutionException.
        val run = CompletableFuture.supplyAsync { app.run("frames-recalculation", listOf(dir.toString())) }
        assertFailsWith<ExecutionException> { run.get(60, TimeUnit.SECONDS) }
    }
}
