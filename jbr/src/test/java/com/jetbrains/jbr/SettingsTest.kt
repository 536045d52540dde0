/*
 * Checks where the database, exception analyzer and Space settings are loaded from. Most cases
 * launch a separate JVM on the test class path with a changed environment, then read its exit code
 * and combined output. The secret map removes JBR_DATABASE_CONFIG and names the secret, so the
 * subprocess has to use the secret. Tests add or replace variables in it to reach the file-based
 * path and the failing paths. SpaceProbe gives the subprocess an entry point that loads only
 * SpaceSettings.
 */
package com.jetbrains.jbr

import com.jetbrains.jbr.config.DatabaseSettings
import com.jetbrains.jbr.config.EASettings
import com.jetbrains.jbr.config.SpaceSettings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

/** Job 5: the settings sources, the start run in a subprocess with a changed environment. */
class SettingsTest {
    /**
     * Referencing StandIns runs its initializer, which starts the database and the other servers
     * before any test body runs.
     */
    init { StandIns }

    /** Prints the Space settings the environment gives (SpaceSettings has no command of the start). */
    object SpaceProbe {
        @JvmStatic
        fun main(args: Array<String>) = println(SpaceSettings().loadSpaceSettings().clientId)
    }

    /**
     * Environment entries mapped to null are removed and the others are set. Stderr is merged into
     * stdout and captured in a temp file, whose text is returned with the exit code.
     */
    private fun run(env: Map<String, String?>, main: String, vararg args: String): Pair<Int, String> {
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val pb = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", cp, main) + args)
            .redirectErrorStream(true)
        env.forEach { (k, v) -> if (v == null) pb.environment().remove(k) else pb.environment()[k] = v }
        val out = File.createTempFile("start", ".log")
        val p = pb.redirectOutput(out).start()
        // a start that never ends counts as exit -1
        val code = if (p.waitFor(1, TimeUnit.MINUTES)) p.exitValue() else -1.also { p.destroyForcibly() }
        return code to out.readText()
    }

    private val secret = mapOf(
        "JBR_DATABASE_CONFIG" to null,
        "DATABASE_SETTINGS_SECRET_NAME" to "jbr-database",
        "DATABASE_SETTINGS_SECRET_REGION" to "eu-central-1",
    )

    @Test
    fun `database settings come from the secret without JBR_DATABASE_CONFIG, and from the file with it`() {
        val id = "settings-${System.nanoTime()}"
        val (code, out) = run(secret, "com.jetbrains.jbr.MainKt", "user-create", id, "Secret User")
        assertEquals(0, code, out)
        // the file (db.json, set by surefire) names the same database as the secret
        val user = App(DatabaseSettings().loadDatabaseSettings()).run("user", listOf(id))
        assertContains(user.toString(), "Secret User")
    }

    @Test
    fun `a command that throws after reaching the database ends with its error and exit 1`() {
        // No report with this key is inserted, so the command gets past reaching the database and
        // then fails.
        val (code, out) = run(emptyMap(), "com.jetbrains.jbr.MainKt", "macos-text", "no-such-report")
        assertEquals(1, code, out)
        assertContains(out, "NoSuchElementException")
    }

    @Test
    fun `a missing or broken database settings file ends in IllegalArgumentException`() {
        val broken = File.createTempFile("dbconfig", ".json").apply { writeText("{\"host\": ") }
        for (path in listOf("/nonexistent/db.json", broken.path)) {
            // A path that does not exist and a file with truncated JSON must both fail the same
            // way, with a non-zero exit.
            val (code, out) = run(secret + ("JBR_DATABASE_CONFIG" to path), "com.jetbrains.jbr.MainKt", "user", "x")
            assertNotEquals(0, code)
            assertContains(out, "java.lang.IllegalArgumentException: Unable to init database")
        }
    }

    @Test
    fun `exception analyzer and Space settings come from their secrets, Space also from SPACE_CONFIG`() {
        val ea = EASettings.loadEASettings()
        assertEquals(listOf("http://127.0.0.1:28084", "standin-ea-token", "[101, 102]"), listOf(ea.serverUrl, ea.apiToken, ea.assignees.toString()))
        assertEquals("standin-client", SpaceSettings().loadSpaceSettings().clientId)

        val file = File.createTempFile("space", ".json").apply {
            writeText("""{"clientId": "file-client", "clientSecret": "s", "serverUrl": "u", "jwkConfigUrl": "j", "appRedirectUrl": "a", "issuer": "i"}""")
        }
        // Only the last output line is compared, because the subprocess may print other lines
        // before the client id.
        assertEquals(0 to "file-client", run(mapOf("SPACE_CONFIG" to file.path), SpaceProbe::class.java.name).let { it.first to it.second.trim().lines().last() })
        file.writeText("{")
        val (code, out) = run(mapOf("SPACE_CONFIG" to file.path), SpaceProbe::class.java.name)
        assertNotEquals(0, code)
        assertContains(out, "java.lang.IllegalArgumentException: Unable to init Space")
    }
}
