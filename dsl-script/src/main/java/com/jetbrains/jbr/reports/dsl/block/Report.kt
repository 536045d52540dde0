/*
 * Builds a crash-report query from nested builder blocks and renders it as query text over the
 * features collection. The top-level report function runs the builder lambda on a new Report.
 * Blocks that may appear once (features, jbrErr, macOSProcess, settings) throw on a second
 * declaration, while frame and event blocks accumulate. Each query method calls getReportsFilter,
 * which intersects the key sub-queries and the id sub-queries into let bindings and one filter
 * clause. The paged methods also merge the settings block with the limit and offset of each call.
 */
package com.jetbrains.jbr.reports.dsl.block

/**
 * The lambda runs with the new Report as receiver, so every block declared inside it is stored on
 * the returned instance.
 */
fun report(init: Report.() -> Unit): Report {
    val report = Report()
    report.init()
    return report
}

/**
 * Block state is read afresh by each query method, so blocks added after an earlier query change
 * the text of later ones.
 */
class Report : QueryBlock() {
    private var features: Features? = null
    private var jbrErr: JbrErr? = null
    private var macOSProcess: MacOSProcessCrash? = null
    private val frames = mutableListOf<Frame>()
    private val events = mutableListOf<Event>()
    private var querySettings: QuerySettings? = null

    fun features(init: Features.() -> Unit) {
        // The field is assigned only after init returns, so an exception thrown inside init leaves
        // features unset.
        if (features != null) throw IllegalStateException("features block is already defined")
        val f = Features()
        f.init()
        features = f
    }

    /**
     * Frames are repeatable; each adds its own id sub-query, and getReportsFilter intersects them,
     * so a report must satisfy every frame block.
     */
    fun frame(init: Frame.() -> Unit) {
        val f = Frame()
        f.init()
        this.frames.add(f)
    }

    fun event(init: Event.() -> Unit) {
        val e = Event()
        e.init()
        this.events.add(e)
    }

    fun jbrErr(init: JbrErr.() -> Unit) {
        if (jbrErr != null) throw IllegalStateException("jbrErr is already defined")
        val j = JbrErr()
        j.init()
        jbrErr = j
    }

    fun macOSProcess(init: MacOSProcessCrash.() -> Unit) {
        if (macOSProcess != null) throw IllegalStateException("macOSProcess is already defined")
        val m = MacOSProcessCrash()
        m.init()
        macOSProcess = m
    }

    fun settings(init: QuerySettings.() -> Unit) {
        if (querySettings != null) throw IllegalStateException("settings is already defined")
        val s = QuerySettings()
        s.init()
        querySettings = s
    }

    /**
     * Example: one features condition plus one frame yields keyIds "let keyIds = (for f in ...
     * return f._key)", edgesIds "let edgeIds = (frame query)" and filter "filter (g._key in
     * keyIds) and (g._id in edgeIds)". With no conditions, all three are empty, which callers use
     * to choose the unfiltered query.
     */
    private fun getReportsFilter(): ReportsFilter {
        var filterKeysCondition = ""
        var groupEdgesCondition = ""
        val filterKeyQueries = getFilterKeyQueries()
        val filterReportIdQueries = getFilterIdQueries()

        // filter by features, jbr err and macOS process key queries
        if (filterKeyQueries.isNotEmpty()) {
            // A single sub-query is bound directly; two or more are wrapped in intersection, so
            // only keys returned by every sub-query remain.
            if (filterKeyQueries.size == 1) {
                filterKeysCondition = "let keyIds = (${filterKeyQueries.first()})"
            } else {
                val query = filterKeyQueries.map { "(${it})" }.joinToString(", ")
                filterKeysCondition = "let keyIds = intersection($query)"
            }
        }

        // filter by frames, events and jbr err frame conditions
        if (filterReportIdQueries.isNotEmpty()) {
            if (filterReportIdQueries.size == 1) {
                groupEdgesCondition = "let edgeIds = (${filterReportIdQueries.first()})"
            } else {
                val query = filterReportIdQueries.map { "(${it})" }.joinToString(", ")
                groupEdgesCondition = "let edgeIds = intersection($query)"
            }
        }

        val keyCondition = if (filterKeysCondition.isNotEmpty()) "g._key in keyIds" else ""
        val edgesCondition = if (groupEdgesCondition.isNotEmpty()) "g._id in edgeIds" else ""

        // Each side is parenthesised before joining with "and"; if neither condition exists, the
        // let below turns the empty string into an empty filter rather than a bare "filter".
        val filter = if (keyCondition.isNotEmpty()) {
            if (edgesCondition.isNotEmpty()) "($keyCondition) and ($edgesCondition)" else keyCondition
        } else {
            if (edgesCondition.isNotEmpty()) edgesCondition else ""
        }.let { if (it.isNotEmpty()) "filter $it" else "" }

        return ReportsFilter(edgesIds = groupEdgesCondition, keyIds = filterKeysCondition, filter = filter)
    }

    /**
     * Both let bindings precede the loop because the filter clause refers to keyIds and edgeIds by
     * name; an empty binding leaves only a blank line.
     */
    fun getReportIdsQuery(): String {
        val filterConditions = getReportsFilter()
        return """
            ${filterConditions.edgesIds}
            ${filterConditions.keyIds}
            for g in features ${filterConditions.filter} return g._id
        """.trimIndent()
    }

    fun getReportIdsSortedQuery(): String {
        val filterConditions = getReportsFilter()
        return """
            ${filterConditions.edgesIds}
            ${filterConditions.keyIds}
            for g in features ${filterConditions.filter} sort g.reportedAt desc return g._id
        """.trimIndent()
    }

    /**
     * A feature counts as unprocessed when some groupToFeatures edge points to it with excluded ==
     * false; matching features with no such edge are dropped.
     */
    fun getReportIdsSortedUnprocessedQuery(): String {
        val filterConditions = getReportsFilter()
        return """
            ${filterConditions.edgesIds}
            ${filterConditions.keyIds}
            let featureIds = (for g in features ${filterConditions.filter} return g._id)
            let unprocessedFeatures = (for f in groupToFeatures filter f._to in featureIds and f.excluded == false return f._to)
            for g in features filter g._id in unprocessedFeatures sort g.reportedAt desc return g._id
        """.trimIndent()
    }

    private fun getFilterKeyQueries(): List<String> {
        val filterKeyQueries = mutableListOf<String>()
        this.features?.let { features ->
            val condition = features.searchCondition
            // An empty features condition adds no sub-query, so an empty features block leaves
            // results unfiltered.
            if (condition.isNotEmpty()) {
                val filter = if (condition.isNotEmpty()) "filter $condition" else ""
                val query = "for f in ${features.collectionName} $filter return f._key"
                filterKeyQueries.add(query)
            }
        }
        // jbrErr contributes a key sub-query here and, in getFilterIdQueries, one id sub-query per
        // frame condition, so both the key and the id filters apply to it.
        this.jbrErr?.let { filterKeyQueries.add(it.getReportKeysQuery()) }
        this.macOSProcess?.let { filterKeyQueries.add(it.getReportKeysQuery()) }
        return filterKeyQueries
    }

    private fun getFilterIdQueries(): List<String> {
        val filterReportIdQueries = mutableListOf<String>()
        filterReportIdQueries.addAll(this.frames.map { it.getReportIdsQuery() })
        filterReportIdQueries.addAll(this.events.map { it.getReportIdsQuery() })
        this.jbrErr?.let { jbrErr ->
            filterReportIdQueries.addAll(jbrErr.getFrameConditions().map { it.getReportIdsQuery() })
        }
        return filterReportIdQueries
    }

    fun getReportsQuery(): String {
        // Without a settings block, a fresh QuerySettings supplies the paging values.
        val settings = querySettings ?: QuerySettings()
        return getReportsQuery(settings.limit, settings.offset)
    }

    private fun getQuerySettings(limit: Int, offset: Int): QuerySettings {
        // A copy of the settings block, so a limit or offset given here holds for this query alone.
        val settings = QuerySettings()
        querySettings?.let { settings.limit(it.limit); settings.offset(it.offset) }

        // -1 means "keep the configured value"; any other number replaces the limit or offset from
        // the settings block for this query.
        if (limit != -1) {
            settings.limit(limit)
        }
        if (offset != -1) {
            settings.offset(offset)
        }
        return settings
    }

    fun getReportsQuery(limit: Int, offset: Int): String {
        val settings = getQuerySettings(limit, offset)
        val filterConditions = getReportsFilter()

        return if (filterConditions.filter.isNotEmpty()) {
            """
                ${filterConditions.edgesIds}
                ${filterConditions.keyIds}
                ${if (filterConditions.keyIds.isNotEmpty() && filterConditions.edgesIds.isEmpty()) "let ids = keyIds" else "let ids = (for g in features ${filterConditions.filter} return g._key)"}                
                return {
                    count: length(ids),
                    documents: (for g in features filter g._key in ids sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        } else {
            """
                return {
                    count: (for g in features collect with count into length return length)[0],
                    documents: (for g in features sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        }
    }

    /**
     * The count is the number of unprocessed matches, taken before limit and offset are applied,
     * so it can exceed the number of returned documents.
     */
    fun getUnprocessedReportsQuery(limit: Int, offset: Int): String {
        val settings = getQuerySettings(limit, offset)
        val filterConditions = getReportsFilter()

        return if (filterConditions.filter.isNotEmpty()) {
            """
                ${filterConditions.edgesIds}
                ${filterConditions.keyIds}
                ${if (filterConditions.keyIds.isNotEmpty() && filterConditions.edgesIds.isEmpty()) "let ids = keyIds" else "let ids = (for g in features ${filterConditions.filter} return g._key)"}
                let featureIds = (for f in features filter f._key in ids return f._id)
                let unprocessedFeatures = (for f in groupToFeatures filter f._to in featureIds and f.excluded == false return f._to)
                return {
                    count: length(unprocessedFeatures),
                    documents: (for g in features filter g._id in unprocessedFeatures sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        } else {
            """
                let unprocessedFeatures = (for f in groupToFeatures filter f.excluded == false return f._to)
                return {
                    count: length(unprocessedFeatures),
                    documents: (for g in features filter g._id in unprocessedFeatures sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g)
                }
            """.trimIndent()
        }
    }

    /**
     * Same as getReportsQuery, plus allFeatureKeys holding every matching key regardless of limit
     * and offset.
     */
    fun getReportsQueryWithAllKeys(limit: Int, offset: Int): String {
        val settings = getQuerySettings(limit, offset)
        val filterConditions = getReportsFilter()

        return if (filterConditions.filter.isNotEmpty()) {
            """
                ${filterConditions.edgesIds}
                ${filterConditions.keyIds}
                ${if (filterConditions.keyIds.isNotEmpty() && filterConditions.edgesIds.isEmpty()) "let ids = keyIds" else "let ids = (for g in features ${filterConditions.filter} return g._key)"}                
                return {
                    count: length(ids),
                    documents: (for g in features filter g._key in ids sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g),
                    allFeatureKeys: ids
                }
            """.trimIndent()
        } else {
            """
                return {
                    count: (for g in features collect with count into length return length)[0],
                    documents: (for g in features sort g.reportedAt desc limit ${settings.offset}, ${settings.limit} return g),
                    allFeatureKeys: (for g in features return g._key)
                }
            """.trimIndent()
        }
    }

    /**
     * A missing settings block yields a new default instance each call; it is not stored on the
     * report.
     */
    fun getSettings(): QuerySettings {
        return querySettings ?: QuerySettings()
    }
}
