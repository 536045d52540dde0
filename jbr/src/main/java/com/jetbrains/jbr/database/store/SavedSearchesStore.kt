/*
 * Keeps search tasks and their paged results in ArangoDB. A task in searchTask moves through
 * statuses written by the update methods ("in-progress", "partially-ready", "completed", or any
 * value given to updateStatus), and getSearches hides tasks whose status is "removed". Each
 * results page is a savedSearchPage document, linked from its task by a searchTaskToPages edge and
 * to its features by pageToFeatures edges. getFeatures and getUnprocessedFeatures find a page by
 * task key and page number, then follow those edges. The page-saving and edge methods need a task
 * read back from the database, so that _key and _id are set.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.entity.request.SearchTask
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Features
import com.jetbrains.reports.model.report.PageEdge
import com.jetbrains.reports.model.search.SavedSearchPage

class SavedSearchesStore(private val db: ArangoDatabase) {
    fun saveSearchTask(task: SearchTask): String {
        // The returned key is the one getSearchTask and the status-update methods take.
        return db.collection("searchTask").insertDocument(task).key
    }

    fun getSearchTask(key: String): SearchTask? {
        return db.collection("searchTask").getDocument(key, SearchTask::class.java)
    }

    /**
     * Returns the user's tasks newest first by createdAt. Tasks marked "removed" are left out, so
     * removal is a status change through updateStatus, not a delete.
     */
    fun getSearches(createdBy: String): List<SearchTask> {
        val query = """
for f in searchTask
    filter f.createdBy == @createdBy and f.status != "removed"
    sort f.createdAt desc
    return f""".trimIndent()
        return db.query(query, SearchTask::class.java, mapOf("createdBy" to createdBy)).toList()
    }

    /**
     * AQL update merges the given fields into the document, so fields other than status and
     * resultCount are kept. If no task has the key, nothing changes and no error is raised.
     */
    fun partialUpdateStatus(key: String, resultCount: Int) {
        val query = """
for f in searchTask 
    filter f._key == @key
    update {
        _key: f._key,
        status: "partially-ready",
        resultCount: @resultCount,
    } in searchTask""".trimIndent()
        db.query(query, SearchTask::class.java, mapOf("key" to key, "resultCount" to resultCount))
    }

    fun updateStatus(key: String, status: String) {
        val query = """
for f in searchTask 
    filter f._key == @key
    update {
        _key: f._key,
        status: @status
    } in searchTask""".trimIndent()
        db.query(query, SearchTask::class.java, mapOf("key" to key, "status" to status))
    }

    /**
     * DATE_NOW() stores server time in milliseconds since the epoch. The result is f, the task as
     * read before this update. next() throws if no task has the key.
     */
    fun startTaskProgress(key: String): SearchTask {
        val query = """
for f in searchTask 
    filter f._key == @key
    update {
        _key: f._key,
        status: "in-progress",
        startedAt: DATE_NOW()
    } in searchTask
    return f""".trimIndent()
        return db.query(query, SearchTask::class.java, mapOf("key" to key)).next()
    }

    /**
     * Marks the task "completed" and stores the count, both timings and an executedAt stamp. Like
     * startTaskProgress, it returns f as read before the update, and it throws if the key matches
     * nothing.
     */
    fun finishTask(key: String, resultCount: Int, dbExecutionTime: Long, queryCachingTime: Long): SearchTask {
        val query = """
for f in searchTask 
    filter f._key == @key
    update {
        _key: f._key,
        status: "completed",
        dbExecutionTime: @dbExecutionTime,
        queryCachingTime: @queryCachingTime,
        resultCount: @resultCount,
        executedAt: DATE_NOW()
    } in searchTask
return f""".trimIndent()
        return db.query(
                query,
                SearchTask::class.java,
                mapOf(
                        "key" to key,
                        "dbExecutionTime" to dbExecutionTime,
                        "queryCachingTime" to queryCachingTime,
                        "resultCount" to resultCount
                )
        ).next()
    }

    /**
     * The page is inserted first because its _id is needed for both kinds of edge. featureIds must
     * be features document ids, since getFeatures matches them against features._id. Feature edges
     * get processed = null. The returned value is the id of the task-to-page edge, not of the
     * page.
     */
    fun savePage(task: SearchTask, featureIds: List<String>, pageNumber: Int): String {
        val page = SavedSearchPage(searchTaskKey = task._key!!, number = pageNumber)
        val pageId = db.collection("savedSearchPage").insertDocument(page).id

        val edges = featureIds.map { PageEdge(pageId!!, it, processed = null) }
        db.collection("pageToFeatures").insertDocuments(edges)

        val searchEdgeId = db.collection("searchTaskToPages").insertDocument(Edge(task._id!!, pageId!!)).id
        return searchEdgeId!!
    }

    fun savePageWithStatuses(task: SearchTask, featureIds: List<String>, pageNumber: Int, unprocessedFeatures: Set<String>): String {
        val page = SavedSearchPage(searchTaskKey = task._key!!, number = pageNumber)
        val pageId = db.collection("savedSearchPage").insertDocument(page).id

        // processed is false for ids in unprocessedFeatures and true for the rest. For example,
        // featureIds [a, b] with unprocessedFeatures {b} gives a = true and b = false, so
        // getUnprocessedFeatures later returns only b.
        val edges = featureIds.map { PageEdge(pageId!!, it, processed = !unprocessedFeatures.contains(it)) }
        db.collection("pageToFeatures").insertDocuments(edges)

        val searchEdgeId = db.collection("searchTaskToPages").insertDocument(Edge(task._id!!, pageId!!)).id
        return searchEdgeId!!
    }

    /**
     * Page ids are collected first because each delete below filters on them. The order is
     * page-to-feature edges, then pages, then task-to-page edges. The task and feature documents
     * stay. A task with no pages gives an empty list, and each filter then matches nothing.
     */
    fun removeTaskEdges(task: SearchTask) {
        val getSearchPageEdges = """
for f in searchTaskToPages
    filter f._from == @taskId
    return f""".trimIndent()
        val searchPageEdges = db.query(getSearchPageEdges, Edge::class.java, mapOf("taskId" to task._id!!))
        val pageIds = searchPageEdges.map { it._to }

        val removeFeaturesToPagesEdges = """
for f in pageToFeatures
    filter f._from in @pageIds
    remove { _key: f._key } in pageToFeatures""".trimIndent()
        db.query(removeFeaturesToPagesEdges, Void::class.java, mapOf("pageIds" to pageIds))

        val removePages = """
for f in savedSearchPage
    filter f._id in @pageIds
    remove { _key: f._key } in savedSearchPage""".trimIndent()
        db.query(removePages, Void::class.java, mapOf("pageIds" to pageIds))

        val removeSearchTaskToPages = """
for f in searchTaskToPages
    filter f._to in @pageIds
    remove { _key: f._key } in searchTaskToPages""".trimIndent()
        db.query(removeSearchTaskToPages, Void::class.java, mapOf("pageIds" to pageIds))
    }


    /**
     * [0] takes the first page with that number. If there is none, pageId is null, no edge has a
     * null _from, and the result is empty. Features are ordered newest reportedAt first.
     */
    fun getFeatures(key: String, pageNumber: Int): List<Features> {
        val query = """
let pageId = (for f in savedSearchPage
    filter f.searchTaskKey == @key and f.number == @pageNumber
    return f._id)[0]
let featureIds = (for f in pageToFeatures
    filter f._from == pageId
    return f._to)
for f in features
    filter f._id in featureIds
    sort f.reportedAt desc
    return f""".trimIndent()
        return db.query(query, Features::class.java, mapOf("key" to key, "pageNumber" to pageNumber)).toList()
    }


    /**
     * Only edges with processed == false match. Edges written by savePage carry null, so they
     * never appear here.
     */
    fun getUnprocessedFeatures(key: String, pageNumber: Int): List<String> {
        val query = """
let pageId = (for f in savedSearchPage
    filter f.searchTaskKey == @key and f.number == @pageNumber
    return f._id)[0]
for f in pageToFeatures
    filter f._from == pageId and f.processed == false
    return f._to""".trimIndent()
        return db.query(query, String::class.java, mapOf("key" to key, "pageNumber" to pageNumber)).toList()
    }

    /**
     * id is a task _id, the _from that saveRefinedGroupReferences writes.
     */
    fun getRefinedGroups(id: String): List<UserReportsGroupV2> {
        val query = """
let groupIds = (for f in searchTaskToRefinedGroups
    filter f._from == @id return f._to)
for f in userReportGroups
    filter f._id in groupIds
    return f""".trimIndent()
        return db.query(query, UserReportsGroupV2::class.java, mapOf("id" to id)).toList()
    }

    fun saveRefinedGroupReferences(task: SearchTask, refinedGroups: List<UserReportsGroupV2>) {
        // One edge per group. Each group's _id must be set.
        val edges = refinedGroups.map { Edge(task._id!!, it._id!!) }
        db.collection("searchTaskToRefinedGroups").insertDocuments(edges)
    }
}
