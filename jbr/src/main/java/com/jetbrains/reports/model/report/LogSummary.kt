package com.jetbrains.reports.model.report

import com.jetbrains.jbr.freeze.model.Persistable

/**
 * The miner's summary of one report (`summary`), keyed by the report key.
 */
data class LogSummary(
    override val _key: String,
    val comment: String,
    val attentionScore: Int,
) : Persistable()
