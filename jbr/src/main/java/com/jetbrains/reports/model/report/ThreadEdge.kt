package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * Edge from a feature to a thread name (`featureToThread`); [count] is how many threads of the
 * report bear that name.
 */
data class ThreadEdge(
    val _from: String,
    val _to: String,
    val count: Int,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()
