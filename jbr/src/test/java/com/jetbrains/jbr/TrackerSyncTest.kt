/*
 * Runs the youtrack-sync command twice over five user-defined groups tied to issues JBR-1001 to
 * JBR-1005. It checks the resulting group statuses and the messages YouTrackSyncService logs. A
 * log4j appender is attached to that logger only for the two runs and is removed in finally. The
 * first run must set the statuses without logging any regression check. The second run, with
 * JBR-1001's group now fixed, must log the latest builds and one found report per build.
 */
package com.jetbrains.jbr

import com.jetbrains.entity.response.CreateUserDefinedGroupResponse
import com.jetbrains.jbr.database.Database
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Features
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** Job 13 on stubs/servers/data/tracker.json. */
class TrackerSyncTest {
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)

    /**
     * Creates a group for u1 titled t-<issue> and returns its key. The default query matches isJBR
     * false, and no document seeded here is isJBR false.
     */
    private fun group(issue: String, query: String = "features { isJBR eq false }") =
        (app.run("group-create", listOf("u1", query, "t-$issue", "c", issue)) as CreateUserDefinedGroupResponse).group!!._key!!

    private fun statuses() = (app.run("groups", emptyList()) as List<*>).associate { (it as UserReportsGroupV2)._key to it.status }

    @Test
    fun `refined groups take the status of their issue, and fixed ones are checked for regressions`() {
        val features = Database(cfg).db().collection("features")
        features.insertDocument(Features(_key = "a", isJBR = true, verMajor = 21, verBuildMajor = 101, verBuildMinor = 7))
        features.insertDocument(Features(_key = "b", isJBR = true, verMajor = 21, verBuildMajor = 100, verBuildMinor = 9))
        features.insertDocument(Features(_key = "c", isJBR = true, verMajor = 17, verBuildMajor = 51, verBuildMinor = 0))
        // Only JBR-1001's group matches the three reports. associateWith keeps the issue order,
        // which the status list assertion depends on.
        val keys = listOf("JBR-1001", "JBR-1002", "JBR-1003", "JBR-1004", "JBR-1005").associateWith {
            group(it, if (it == "JBR-1001") "features { isJBR eq true }" else "features { isJBR eq false }")
        }
        val log = mutableListOf<String>()
        val appender = object : AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) { log += event.message.formattedMessage }
        }.apply { start() }
        val logger = LogManager.getLogger("com.jetbrains.jbr.service.groups.YouTrackSyncService") as Logger
        logger.addAppender(appender)
        try {
            app.run("youtrack-sync", emptyList())
            // Fixed, Reopened, Won't fix, Open; an issue without State leaves the group as it was
            assertEquals(listOf(1, 3, 4, 0, 0), statuses().let { s -> keys.values.map { s[it] } })
            assertEquals(emptyList(), log.filter { it.startsWith("Check regression") })
            app.run("youtrack-sync", emptyList()) // now the group is fixed: its reports are checked against the fixed builds
        } finally {
            logger.removeAppender(appender)
        }
        assertContains(log, "Latest builds: [JBRBuild(major=21, buildMajor=101, buildMinor=7), JBRBuild(major=17, buildMajor=50, buildMinor=3)]")
        assertContains(log, "Found 1 for build JBRBuild(major=21, buildMajor=101, buildMinor=7)")
        assertContains(log, "Found 1 for build JBRBuild(major=17, buildMajor=50, buildMinor=3)")
    }
}
