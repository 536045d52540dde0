/*
 * Bundles a Long count with a list of FreezeInfo documents; the count is stored, not computed from
 * the list.
 */
package com.jetbrains.jbr.freeze.query

import com.jetbrains.jbr.freeze.model.FreezeInfo

data class QueryResult(
    val count: Long,
    val documents: List<FreezeInfo>,
)
