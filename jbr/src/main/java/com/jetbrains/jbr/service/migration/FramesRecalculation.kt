/*
 * Rebuilds the stored stack frames of each report in the features collection whose full crash log
 * is available, reading the log from local storage as crash-<key>.txt. run splits the report keys
 * into chunks, runs them on a pool of 16 threads and waits for all of them. Each worker parses a
 * log, turns its thread stack into Frame objects, removes the report's old frame edges and saves
 * the new frames. All workers share one FrameStore.
 */
package com.jetbrains.jbr.service.migration

import com.arangodb.ArangoDatabase
import com.jetbrains.hserr.miner.HsErrLog
import com.jetbrains.hserr.miner.artifact.ThreadInfoArtifact
import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.jbr.service.processing.FrameStorageService
import com.jetbrains.reports.model.report.Frame
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.io.path.exists
import kotlin.io.path.readText

class FramesRecalculation(
    private val db: ArangoDatabase,
    private val localReportStorage: Path,
) {

    private val framesStore = FrameStore(db)
    private val frameStorageService = FrameStorageService(framesStore)

    fun run() {
        val cursor = db.query(
            "for f in features filter f.isFullLogAvailable == true return f._key",
            String::class.java
        )

        val reportKeys = cursor.toList()

        logger.info("Found reports: " + reportKeys.size)

        val threads = 16

        // Each chunk holds up to 82654 keys; 200000 keys give chunks of 82654, 82654 and 34692, so
        // only three of the 16 threads get work.
        val chunks = reportKeys.chunked(82654)

        // One count per submitted chunk, so await returns once every chunk is done
        val latch = CountDownLatch(chunks.size)

        val service = Executors.newFixedThreadPool(threads)

        val tasks = chunks.mapIndexed { index, chunk ->
            service.submit {
                // The finally counts the latch down even when a chunk throws; without it, await
                // would block forever.
                try {
                    runProcessing(chunk, index)
                } finally {
                    latch.countDown()
                }
            }

        }

        latch.await()
        service.shutdown()
        // Rethrows the failure of a chunk, if any.
        tasks.forEach { it.get() }

        logger.info("Processing finished")
    }

    private fun runProcessing(reportKeys: List<String>, threadNumber: Int) {
        var reportsUpdated = 0

        reportKeys.forEachIndexed { index, reportKey ->
            val log = localReportStorage.resolve("crash-$reportKey.txt")

            // A missing file is logged and skipped, but it still advances the index used for
            // progress logging.
            if (!log.exists()) {
                logger.error("Report file not found: " + reportKey)
                return@forEachIndexed
            }

            val content = log.readText()

            val crashLog = getCrashLog(reportKey, content)

            // Only reports whose log parses and has a ThreadInfoArtifact are updated and counted
            // in reportsUpdated.
            if (crashLog != null) {
                val artifact = crashLog.getArtifact(ThreadInfoArtifact::class)
                if (artifact != null) {
                    val frames = artifact.stack.frames.map { frame ->
                        Frame(
                            kind = frame.kind,
                            function = frame.function,
                            functionOffset = frame.functionOffset,
                            module = frame.module,
                            moduleOffset = frame.moduleOffset,
                            compiledBy = frame.compiledBy,
                            number = frame.number
                        )
                    }

                    // The report's old frame edges under features/<key> are removed before the
                    // recalculated frames are saved.
                    framesStore.removeFrameEdges("features/$reportKey")

                    frameStorageService.saveFrames(frames, reportKey)


                    reportsUpdated++
                }
            }



            // Logs at index 0, 1000, 2000 and so on, and reports index+1, so index 1000 logs 1001;
            // skipped reports are counted too.
            if (index % 1000 == 0) {
                logger.info("Thread $threadNumber has processed reports: ${index + 1}. Updated: $reportsUpdated")
            }
        }
    }

    /**
     * Returns null instead of throwing, and catches any Throwable as well as Exception, so one bad
     * log only skips its own report.
     */
    private fun getCrashLog(reportId: String, crashLogText: String): HsErrLog? {
        return try {
            HsErrLog(crashLogText, false, false)
        } catch (e: Exception) {
            logger.error("Unable to process crash log for report $reportId", e)
            null
        } catch (t: Throwable) {
            logger.error("Unable to process crash log for report $reportId", t)
            null
        }
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(FramesRecalculation::class.java)
    }
}
