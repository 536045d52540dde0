package com.jetbrains.jbr.reports.dsl.builders

/**
 * The annotation can be used in a class which implements Query Builder
 */
@Retention(AnnotationRetention.RUNTIME)
@DslMarker
annotation class QueryBuilderMarker
