package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * A plain edge document from [_from] to [_to] (document ids such as "features/<key>").
 */
data class Edge(
    val _from: String,
    val _to: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable()
