package com.jetbrains.jbr

import com.intellij.sisyphus.api.Issue
import com.intellij.sisyphus.api.Report
import com.jetbrains.jbr.database.Database
import com.jetbrains.reports.model.report.Features
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 7 on stubs/servers/data/ea.json: assignees 101 and 102 of the secret jbr-ea. */
class ExceptionAnalyzerTest {
    private val cfg = StandIns.dbConfig()
    private val app = App(cfg)

    @Test
    fun `assignees' fixed issues of the project come newest first`() {
        // 1003 is another project, 1004 not fixed, 1005 someone else's
        assertEquals(listOf(1002, 1001), (app.run("ea-issues", emptyList()) as List<*>).map { (it as Issue).id })
    }

    @Test
    fun `new reports leave out those before 2023 and those stored`() {
        Database(cfg).db().collection("features").insertDocument(Features(_key = "5003"))
        assertEquals(listOf(5001), (app.run("ea-new-reports", listOf("1001")) as List<*>).map { (it as Report).id })
    }
}
