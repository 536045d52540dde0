/*
 * A DslMarker annotation, which stops builder lambdas from implicitly using outer receivers.
 */
package com.jetbrains.jbr.reports.dsl.block

@DslMarker
annotation class SearchQueryBlockMarker
