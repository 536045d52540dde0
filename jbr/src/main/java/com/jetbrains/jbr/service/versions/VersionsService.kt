/*
 * Reads JDK versions from the versions collection, keeps their unprocessed-cluster counters up to
 * date, and registers new versions. The counter update queries each version, counts its report
 * groups that still have unprocessed reports, and writes that count back.
 */
package com.jetbrains.jbr.service.versions

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.group.JDKVersion
import com.jetbrains.reports.model.group.JDKVersion2

class VersionsService(
        private val db: ArangoDatabase
) {

    fun getVersions(): List<JDKVersion> {
        val cursor = db.query("for f in versions return f", JDKVersion::class.java)

        return cursor.toList()
    }

    fun getVersions2(): List<JDKVersion2> {
        val cursor = db.query("for f in versions return f", JDKVersion2::class.java)

        return cursor.toList()
    }

    fun updateUnprocessedCounters() {
        val cursor = db.query("for f in versions return f", JDKVersion2::class.java)
        // For each version, groups are matched on majorVersion, buildMajor and buildMinor. For
        // example, if version 17 has two matching groups with 4 and 0 unprocessed reports, it gets
        // a count of 1.
        cursor.toList().forEach { version ->
            val query = """for f in reportGroups
filter f.majorVersion == @version 
    and f.buildMajor == @buildMajor 
    and f.buildMinor == @buildMinor 
    and f.reportsCountUnprocessed > 0
collect with count into length
return length"""

            val bindVars = mapOf("version" to version.major, "buildMajor" to version.buildMajor, "buildMinor" to version.buildMinor)

            val count = db.query(query, Int::class.java, bindVars).next()

            // Only versions with isJBR true are updated, so counts computed for other versions are
            // not stored.
            val updateVersion = """for f in versions
    filter f.isJBR == true
        and f.major == @version
        and f.buildMajor == @buildMajor
        and f.buildMinor == @buildMinor
    update {
        _key: f._key,
        unprocessedClusters: @count
    } in versions"""

            db.query(updateVersion, Void::class.java, bindVars + mapOf("count" to count))
        }
    }

    fun createVersionIfNotExist(major: Int, buildMajor: Int, buildMinor: Int, isJBR: Boolean) {
        // isJBR is written into the query text as true or false, while the numbers are passed as
        // bind variables. The upsert matches on all four fields, so repeating a call leaves a
        // single document.
        val query = """
            upsert {
                major: @major, buildMajor: @buildMajor, buildMinor: @buildMinor, isJBR: $isJBR
            } insert {
                major: @major, buildMajor: @buildMajor, buildMinor: @buildMinor, isJBR: $isJBR
            } update {
                major: @major, buildMajor: @buildMajor, buildMinor: @buildMinor, isJBR: $isJBR
            } in versions
        """.trimIndent()

        db.query(query, String::class.java, mapOf("major" to major, "buildMajor" to buildMajor, "buildMinor" to buildMinor))
    }
}
