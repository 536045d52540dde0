/*
 * Runs searches written in the report query DSL against ArangoDB in two ways. In the first, search
 * runs a background task that caches matching ids page by page through SavedSearchesStore, and
 * getSearchResult and getSearchResultV2 later read back its first page. In the second,
 * searchFeaturesExtended returns a page of documents directly, either through processBasicQuery or
 * through processQueryWithRefinedGroups. Both entry points reject refined-group search combined
 * with the processed-report filter. getExtendedReport assembles a single report from the features,
 * summary and threads stores.
 */
package com.jetbrains.jbr.service.reports

import com.arangodb.ArangoDatabase
import com.jetbrains.entity.request.SearchQueryRequest
import com.jetbrains.entity.request.SearchResult
import com.jetbrains.entity.request.SearchTask
import com.jetbrains.entity.response.SearchFeatureExtendedQueryResponse
import com.jetbrains.entity.response.SearchResultV2
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.LogSummaryStore
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.jbr.database.store.SavedSearchesStore
import com.jetbrains.jbr.database.store.ThreadsStore
import com.jetbrains.jbr.reports.dsl.QueryExtractor
import com.jetbrains.jbr.reports.dsl.block.Report
import com.jetbrains.reports.model.query.DocumentQueryExtendedResult
import com.jetbrains.reports.model.query.DocumentQueryResult
import com.jetbrains.reports.model.report.ReportPresentationExtendedV3
import org.apache.logging.log4j.LogManager

/**
 * The service keeps no mutable state of its own, so calls share only what the injected stores and
 * database persist.
 */
class ReportsService(private val db: ArangoDatabase,
                     private val summaryStore: LogSummaryStore,
                     private val refinedGroupStore: RefinedGroupStore,
                     private val clusterStore: ClusterStore,
                     private val threadsStore: ThreadsStore,
                     private val featuresStore: FeaturesStore,
                     private val savedSearchesStore: SavedSearchesStore) {

    companion object {
        private val logger = LogManager.getLogger(ReportsService::class.java)
    }

    /**
     * Runs a saved search to completion for the task's _key, which must be non-null or the !!
     * throws before progress starts. A DSL parse error or the refined-groups-plus-filter
     * combination marks the task as error and returns without calling finishTask.
     */
    fun search(request: SearchTask) {
        val ticket = request._key!!
        savedSearchesStore.startTaskProgress(ticket)
        val dbStartTimestamp = System.currentTimeMillis()

        val query = try {
            QueryExtractor.extractSearchDefinition(request.query)
        } catch (e: IllegalArgumentException) {
            savedSearchesStore.updateStatus(ticket, "error")
            return
        }
        if (request.searchInRefinedGroups && request.filterProcessedReports) {
            savedSearchesStore.updateStatus(ticket, "error")
            return
        }
        // The unprocessed variant is used only when filterProcessedReports is set, and both
        // queries yield ids as plain strings.
        val dbQuery = if (request.filterProcessedReports) query.getReportIdsSortedUnprocessedQuery() else query.getReportIdsSortedQuery()
        val cursor = db.query(dbQuery, String::class.java)

        // The whole cursor is loaded so the total count is known before paging. dbDuration is
        // measured from before parsing, so it covers parsing, the query and the transfer of all
        // ids.
        val ids = cursor.toList()
        val dbTimestamp = System.currentTimeMillis()
        val dbDuration = dbTimestamp - dbStartTimestamp

        // An empty result finishes the task with count 0 and caching time 0, and no pages are
        // written.
        if (ids.isEmpty()) {
            savedSearchesStore.finishTask(ticket, 0, dbDuration, 0)
            return
        }
        // The set drops duplicate ids while keeping their order. It stays empty outside
        // refined-group mode, where it is never read.
        val unprocessedReports: LinkedHashSet<String> = LinkedHashSet()
        if (request.searchInRefinedGroups) {
            // Group references are saved once for the full id list, before any page is stored.
            val idsGroups = refinedGroupStore.getGroupsByFeatures(ids)
            savedSearchesStore.saveRefinedGroupReferences(request, idsGroups)
            unprocessedReports.addAll(clusterStore.getUnprocessedFeatureIds(ids))
        }
        // Pages hold 1000 ids each, so 2500 ids give pages 0, 1 and 2 of sizes 1000, 1000 and 500.
        // ids is non-empty here, so partitions[0] always exists.
        val partitions = ids.chunked(1000)
        val firstPartition = partitions[0]
        if (request.searchInRefinedGroups) {
            savedSearchesStore.savePageWithStatuses(request, firstPartition, 0, unprocessedReports)
        } else {
            savedSearchesStore.savePage(request, firstPartition, 0)
        }
        // The total is published right after page 0 is stored and before the remaining pages are
        // written.
        savedSearchesStore.partialUpdateStatus(ticket, ids.size)
        // The loop starts at 1 because page 0 was already written above.
        for (i in 1 until partitions.size) {
            val partition = partitions[i]
            if (request.searchInRefinedGroups) {
                savedSearchesStore.savePageWithStatuses(request, partition, i, unprocessedReports)
            } else {
                savedSearchesStore.savePage(request, partition, i)
            }
        }
        // Caching time runs from the end of the database fetch and covers the group lookups and
        // every page write.
        val queryCachingDuration = System.currentTimeMillis() - dbTimestamp
        savedSearchesStore.finishTask(ticket, ids.size, dbDuration, queryCachingDuration)
    }

    /**
     * Returns null for an unknown key and otherwise reads only page 0. Refined groups are fetched
     * by the task's _id, while unprocessed features are fetched by its _key. Tasks without refined
     * groups get empty lists.
     */
    fun getSearchResult(key: String): SearchResult? {
        val pageNumber = 0
        val task = savedSearchesStore.getSearchTask(key)
        if (task != null) {
            val features = savedSearchesStore.getFeatures(key, pageNumber)
            if (task.searchInRefinedGroups) {
                val refinedGroups = savedSearchesStore.getRefinedGroups(task._id!!)
                val unprocessedReports = savedSearchesStore.getUnprocessedFeatures(task._key!!, pageNumber)
                return SearchResult.fromTask(task, features, refinedGroups, unprocessedReports)
            }
            return SearchResult.fromTask(task, features, emptyList(), emptyList())
        }
        return null
    }

    /**
     * Works like getSearchResult and also returns report-to-group edges for the page's features.
     * Features whose _id is null are dropped before the edge lookup.
     */
    fun getSearchResultV2(key: String): SearchResultV2? {
        val pageNumber = 0
        val task = savedSearchesStore.getSearchTask(key)
        if (task != null) {
            val features = savedSearchesStore.getFeatures(key, pageNumber)
            if (task.searchInRefinedGroups) {
                val refinedGroups = savedSearchesStore.getRefinedGroups(task._id!!)
                val unprocessedReports = savedSearchesStore.getUnprocessedFeatures(task._key!!, pageNumber)
                val reportIds = features.map { it._id }.filterNotNull()
                val reportToGroupEdges = refinedGroupStore.getGroupsEdges(reportIds)
                return SearchResultV2.fromTask(task, features, refinedGroups, unprocessedReports, reportToGroupEdges)
            }
            return SearchResultV2.fromTask(task, features, emptyList(), emptyList(), emptyList())
        }
        return null
    }

    /**
     * A parse failure is logged and returned as an error response carrying the exception message,
     * rather than being thrown. startDate is taken before parsing, so the reported query time
     * includes parsing.
     */
    fun searchFeaturesExtended(queryReq: SearchQueryRequest,
                               offset: Int,
                               limit: Int,
                               searchInRefinedGroups: Boolean,
                               filterProcessedReports: Boolean): SearchFeatureExtendedQueryResponse {
        val startDate = System.currentTimeMillis()
        logger.info("Got new search request, $queryReq")
        val dslQuery = try {
            QueryExtractor.extractSearchDefinition(queryReq.query)
        } catch (e: IllegalArgumentException) {
            logger.info("Wrong request for requestId: ${queryReq.requestId}. Message: ${e.message}")
            return SearchFeatureExtendedQueryResponse.generateError(e.message)
        }

        return if (searchInRefinedGroups) {
            if (filterProcessedReports) {
                SearchFeatureExtendedQueryResponse.generateError("Wrong parameter set")
            } else {
                processQueryWithRefinedGroups(queryReq.requestId, startDate, dslQuery, offset, limit)
            }
        } else {
            processBasicQuery(queryReq.requestId, filterProcessedReports, startDate, dslQuery, offset, limit)
        }
    }

    /**
     * limit and offset go to the query builder unchanged. In the response, a value of -1 is
     * replaced by the DSL settings: limit -1 with a settings limit of 50 reports 50. The three
     * refined-group fields are returned as empty lists.
     */
    private fun processBasicQuery(requestId: String,
                                  unprocessedOnly: Boolean,
                                  startDate: Long,
                                  dslQuery: Report,
                                  offset: Int,
                                  limit: Int): SearchFeatureExtendedQueryResponse {
        val arangodbQuery = if (unprocessedOnly) {
            dslQuery.getUnprocessedReportsQuery(limit, offset)
        } else {
            dslQuery.getReportsQuery(limit, offset)
        }
        val queryResult = getFeatures(arangodbQuery)
        val queryTime = System.currentTimeMillis() - startDate

        return SearchFeatureExtendedQueryResponse(
            requestId,
            queryResult.documents.size,
            queryResult.count,
            if (limit == -1) dslQuery.getSettings().limit else limit,
            if (offset == -1) dslQuery.getSettings().offset else offset,
            queryTime,
            null,
            queryResult.documents,
            emptyList(),
            emptyList(),
            emptyList()
        )
    }


    /**
     * The processed filter is never applied here because searchFeaturesExtended rejects that
     * combination earlier. Group, edge and unprocessed lookups use every key in allFeatureKeys
     * rather than only the returned documents.
     */
    private fun processQueryWithRefinedGroups(requestId: String,
                                              startDate: Long,
                                              dslQuery: Report,
                                              offset: Int,
                                              limit: Int): SearchFeatureExtendedQueryResponse {
        val queryResult = getFeaturesWithAllKeys(
            dslQuery.getReportsQueryWithAllKeys(limit, offset)
        )
        // Keys are turned into document ids by prefixing the collection name, so key 42 becomes
        // features/42.
        val allFeatureIds = queryResult.allFeatureKeys.map { "features/" + it }
        val refinedGroups = refinedGroupStore.getGroupsByFeatures(allFeatureIds)
        val reportToGroupEdges = refinedGroupStore.getGroupsEdges(allFeatureIds)
        val unprocessedFeatures = clusterStore.getUnprocessedFeatureIds(allFeatureIds)
        val queryTime = System.currentTimeMillis() - startDate
        return SearchFeatureExtendedQueryResponse(
            requestId,
            queryResult.documents.size,
            queryResult.count,
            if (limit == -1) dslQuery.getSettings().limit else limit,
            if (offset == -1) dslQuery.getSettings().offset else offset,
            queryTime,
            null,
            queryResult.documents,
            refinedGroups,
            unprocessedFeatures.toList(),
            reportToGroupEdges
        )
    }

    /**
     * The numeric id becomes the document key, and the method returns null when no features
     * document exists. The summary is looked up by the bare key, but threads are looked up by the
     * full document id.
     */
    fun getExtendedReport(reportId: Int): ReportPresentationExtendedV3? {
        val key = reportId.toString()
        val features = featuresStore.getFeatures(key)
        if (features != null) {
            val id = features._key
            val reportedAt = features.reportedAt
            val predictedProblem = summaryStore.getSummary(key)
            val threads = threadsStore.getThreadNames("features/" + key)
            return ReportPresentationExtendedV3(id, reportedAt, predictedProblem, features, threads)
        } else {
            return null;
        }
    }

    /**
     * The query is expected to return one aggregate row holding the count and documents. A null
     * first row is replaced by an empty result with count 0.
     */
    private fun getFeatures(query: String): DocumentQueryResult {
        val cursor = db.query(query, DocumentQueryResult::class.java)
        return cursor.next() ?: DocumentQueryResult(0, emptyList())
    }

    /**
     * Same single-row handling as getFeatures, with an empty key list in the fallback result.
     */
    private fun getFeaturesWithAllKeys(query: String): DocumentQueryExtendedResult {
        val cursor = db.query(query, DocumentQueryExtendedResult::class.java)
        return cursor.next() ?: DocumentQueryExtendedResult(0, emptyList(), emptyList())
    }

}
