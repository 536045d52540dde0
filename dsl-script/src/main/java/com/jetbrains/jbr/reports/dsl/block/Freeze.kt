/*
 * Turns a freeze search, with at most one info section and any number of frame sections, into an
 * AQL query over the freezeInfo collection. The info search condition becomes a key query and each
 * frame supplies an id query. getFreezesFilter merges each group into a let keyIds or let edgeIds
 * binding plus a filter on g. getFreezesQuery wraps that in an object holding the match count and
 * one page of documents, newest reportedAt first.
 */
package com.jetbrains.jbr.reports.dsl.block

/**
 * Builder entry point that runs init on a new Freeze and returns it configured.
 */
fun freeze(init: Freeze.() -> Unit): Freeze {
    val freeze = Freeze()
    init(freeze)
    return freeze
}

class Freeze : QueryBlock() {
    /**
     * Null until info runs; with no info block there is no key query.
     */
    private var freezeInfo: FreezeInfo? = null
    /**
     * One entry per frame call, in call order, and each adds its own id query.
     */
    private var stackTraceFrames = mutableListOf<FreezeStackTraceElement>()
    private var querySettings: QuerySettings? = null

    fun info(init: FreezeInfo.() -> Unit) {
        // A second info call throws IllegalStateException instead of replacing the first block.
        freezeInfo?.let {
            error("Freeze info already initialized")
        }
        val info = FreezeInfo()
        info.run(init)
        freezeInfo = info
    }

    fun frame(init: FreezeStackTraceElement.() -> Unit) {
        val element = FreezeStackTraceElement()
        element.run(init)
        stackTraceFrames.add(element)
    }

    /**
     * Holds at most one query, and only when the info condition is non-empty, so an empty info
     * block doesn't narrow the result.
     */
    private fun getFilterKeyQueries(): List<String> = buildList {
        freezeInfo?.also {
            val searchCondition = it.searchCondition
            if (searchCondition.isNotEmpty()) {
                val condition = if(searchCondition.isNotEmpty()) "filter $searchCondition" else ""

                // With collection freezeInfo and condition f['isEDT'] == true this is "for f in
                // freezeInfo filter f['isEDT'] == true return f._key".
                val keySearchQuery = """for f in ${it.collectionName} $condition return f._key"""
                add(keySearchQuery)
            }
        }
    }

    private fun getFilterIdQueries(): List<String> = buildList {
        addAll(
            stackTraceFrames.map { it.getReportIdsQuery() }
        )
    }

    private fun getFreezesFilter(): FreezesFilter {
        var keyIds = ""
        var edgesIds = ""

        val keyQueries = getFilterKeyQueries()
        val idQueries = getFilterIdQueries()

        if (keyQueries.isNotEmpty()) {
            // One query is bound as (q). Two or more become intersection((q1), (q2)), so a freeze
            // must match every one.
            keyIds = if (keyQueries.size == 1) {
                "let keyIds = (${keyQueries.first()})"
            } else {
                "let keyIds = intersection(${keyQueries.map { "($it)" }.joinToString(", ")})"
            }
        }
        if (idQueries.isNotEmpty()) {
            edgesIds = if (idQueries.size == 1) {
                "let edgeIds = (${idQueries.first()})"
            } else {
                "let edgeIds = intersection(${idQueries.map { "($it)" }.joinToString(", ")})"
            }
        }
        // keyIds holds _key values, checked against g._key, while edgeIds holds _id values,
        // checked against g._id.
        val keyCondition = if (keyIds.isNotEmpty()) "g._key in keyIds" else ""
        val edgesCondition =
            if (edgesIds.isNotEmpty()) "g._id in edgeIds" else ""

        // Both present gives "(key) and (edges)", one gives that one alone, and none leaves the
        // filter empty.
        val conditions = if (keyCondition.isNotEmpty()) {
            if (edgesCondition.isNotEmpty()) {
                "($keyCondition) and ($edgesCondition)"
            } else keyCondition
        } else edgesCondition

        val condition = if (conditions.isNotEmpty()) "filter $conditions" else ""

        return FreezesFilter(
            edgesIds = edgesIds,
            keyIds = keyIds,
            filter = condition
        )
    }

    private fun getQuerySettings(
        limit: Int,
        offset: Int
    ): QuerySettings {
        val querySettings = querySettings ?: QuerySettings()
        // -1 keeps the value the settings object already has; any other value goes through limit
        // or offset.
        if(limit != -1) querySettings.limit(limit)
        if(offset != -1) querySettings.offset(offset)

        return querySettings
    }

    fun getFreezesQuery(limit: Int, offset: Int): String {
        val settings = getQuerySettings(
            limit = limit,
            offset = offset
        )
        val freezeFilter = getFreezesFilter()

        // With only key ids, ids reuses keyIds; otherwise ids reruns the combined filter over
        // freezeInfo. AQL limit takes offset first, so getFreezesQuery(10, 0) yields "limit 0,
        // 10". With no filter, count comes from a collect over the whole collection.
        return if (freezeFilter.filter.isNotEmpty()) {
            """
                ${freezeFilter.edgesIds}
                ${freezeFilter.keyIds}
                ${
                if (freezeFilter.keyIds.isNotEmpty() && freezeFilter.edgesIds.isEmpty()) "let ids = keyIds"
                else "let ids = (for g in freezeInfo ${freezeFilter.filter} return g._key)"
            }
                return {
                    count: length(ids),
                    documents: (for g in freezeInfo filter g._key in ids sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        } else {
            """
                return {
                    count: (for g in freezeInfo collect with count into length return length)[0],
                    documents: (for g in freezeInfo sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        }
    }
}
