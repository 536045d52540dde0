/*
 * Reads JDK version documents from versions, either all of them or those matching exact version
 * numbers, and bulk-inserts edges from refined user report groups to versions.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.group.JDKVersion
import com.jetbrains.reports.model.group.UserGroupToVersionEdge

class VersionStore(private val db: ArangoDatabase) {
    fun getVersions(): List<JDKVersion> {
        return db.query("for f in versions return f", JDKVersion::class.java).toList()
    }

    /**
     * All three numbers must match exactly, and no match gives an empty list.
     */
    fun getVersions(majorVersion: Int, buildMajor: Int, buildMinor: Int): List<JDKVersion> {
        val query = """
            for f in versions
                filter f.major == @major and f.buildMajor == @buildMajor and f.buildMinor == @buildMinor
            return f""".trimIndent()
        val bindVars = mapOf(
            "major" to majorVersion,
            "buildMajor" to buildMajor,
            "buildMinor" to buildMinor
        )
        return db.query(query, JDKVersion::class.java, bindVars).toList()
    }

    /**
     * Inserts all the edges in one batch call.
     */
    fun saveVersionEdgesForRefinedGroups(edges: List<UserGroupToVersionEdge>) {
        db.collection("userReportGroupsToVersions").insertDocuments(edges)
    }
}
