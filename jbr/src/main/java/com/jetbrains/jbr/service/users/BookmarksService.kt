/*
 * Adds and removes cluster bookmarks for users in the clusterBookmarks collection, where each
 * bookmark is a document holding a clusterId and a userId.
 */
package com.jetbrains.jbr.service.users

import com.arangodb.ArangoDatabase
import com.jetbrains.entity.request.BookmarkCreationRequest
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class BookmarksService(
        private val db: ArangoDatabase
) {
    fun addBookmark(clusterId: String, userId: String): BookmarkCreationRequest? {
        // The upsert matches on the pair, so bookmarking twice leaves one document, and NEW
        // returns the stored document either way.
        val query = """upsert {
    clusterId: @clusterId, userId: @userId
} insert {
    clusterId: @clusterId, userId: @userId
} update {
    clusterId: @clusterId, userId: @userId
} in clusterBookmarks
return NEW"""

        return db.query(query, BookmarkCreationRequest::class.java, mapOf("clusterId" to clusterId, "userId" to userId)).next()
    }

    fun removeBookmark(clusterId: String, userId: String) {
        // Removes every document for the pair; if none matches, nothing changes.
        val query = """for f in clusterBookmarks
    filter f.clusterId == @clusterId and f.userId == @userId
    remove { _key: f._key }
    in clusterBookmarks"""

        db.query(query, Void::class.java, mapOf("clusterId" to clusterId, "userId" to userId))
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(BookmarksService::class.java)
    }
}
