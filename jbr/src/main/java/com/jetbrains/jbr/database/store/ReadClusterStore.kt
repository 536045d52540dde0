/*
 * Given a list of group ids and a user id, returns those group ids that have a readReportGroups
 * document for that user.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase

class ReadClusterStore(private val db: ArangoDatabase) {

    fun getReadGroups(groupIds: List<String>, userId: String): Set<String> {
        val query = """
for f in readReportGroups
    filter f.groupId in @groupIds and f.userId == @userId
return f.groupId""".trimIndent()
        val bindVars = mapOf(
            "groupIds" to groupIds,
            "userId" to userId,
        )
        val queryResult = db.query(query, String::class.java, bindVars)
        // toSet drops repeated group ids when several documents match.
        return queryResult.toSet()
    }
}
