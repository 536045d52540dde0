package com.jetbrains.jbr.reports.dsl.block

/**
 * Holds three strings together as one value, with data-class equality and copy.
 */
data class FreezesFilter(val edgesIds: String,
                         val keyIds: String,
                         val filter: String)
