/*
 * Holds the keyIds and edgeIds let bindings and the filter clause.
 */
package com.jetbrains.jbr.reports.dsl.block

data class ReportsFilter(
    val edgesIds: String,
    val keyIds: String,
    val filter: String,
)
