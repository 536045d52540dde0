/*
 * Builds a search block for JBR error reports that can carry one exception filter and frame
 * sub-blocks. exception() runs the caller's lambda on a fresh filter and stores it in filters
 * under its class. javaFrame and nsFrame build frame blocks through the inherited initBlock, and
 * getFrameConditions hands back the inherited children list.
 */
package com.jetbrains.jbr.reports.dsl.block

class JbrErr : SearchQueryBlock("jbrErr", "none") {

    fun exception(init: JbrErrExceptionFilter.() -> Unit) {
        val filter = JbrErrExceptionFilter()
        init(filter)
        // The filters map is keyed by class, so a second exception { } call replaces the first
        // instead of adding to it.
        filters[JbrErrExceptionFilter::class] = filter
    }

    fun javaFrame(init: JbrErrJavaFrame.() -> Unit) : JbrErrJavaFrame = initBlock(JbrErrJavaFrame(), init)

    fun nsFrame(init: JbrErrNSFrame.() -> Unit) : JbrErrNSFrame = initBlock(JbrErrNSFrame(), init)

    fun getFrameConditions(): List<SearchQueryBlock> {
        return children
    }

    override fun getReportKeysQuery(): String {
        val searchCondition: String = searchCondition
        // With no condition it ignores collectionName and selects every features document whose
        // isJbrErrAvailable flag is true.
        return if (searchCondition.isEmpty())
            "for f in features filter f.isJbrErrAvailable == true return f._key"
        else "for f in $collectionName filter $searchCondition return f._key"
    }

    override fun getReportIdsQuery(): String {
        val searchCondition: String = searchCondition
        // Same fallback as the keys query, but it returns _id values.
        return if (searchCondition.isEmpty())
            "for f in features filter f.isJbrErrAvailable == true return f._id"
        else "for f in $collectionName filter $searchCondition return f._id"
    }

}
