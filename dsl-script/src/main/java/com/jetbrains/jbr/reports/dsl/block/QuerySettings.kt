package com.jetbrains.jbr.reports.dsl.block

/**
 * Query execution configuration.
 */
@SearchQueryBlockMarker
class QuerySettings  {

    /** Maximum number of results */
    var limit: Int = 1000
        /**
         * Private so every write goes through limit(value), keeping it within 1..MAX_LIMIT; the
         * default of 1000 already lies in that range.
         */
        private set

    /** Zero-based starting index for result pagination */
    var offset: Int = 0
        private set

    /**
     * Sets the maximum number of results to return.
     *
     * Controls pagination and prevents overwhelming result sets. The limit must be a positive value.
     * The maximum is 10000. Used in conjunction with [offset] for pagination.
     *
     * @param value Maximum number of results
     * @throws IllegalArgumentException if [value] is not positive or exceeds 10000
     */
    fun limit(value: Int) {
        // Both bounds are inclusive: 1 and 10000 pass, while 0 or 10001 throw before the field
        // changes.
        require(value > 0 && value <= MAX_LIMIT) { "Query limit must be between 1 and $MAX_LIMIT" }
        limit = value
    }

    /**
     * Sets the zero-based starting index for pagination.
     *
     * In order to enable basic pagination, this number identifies the first item in the result set to return.
     * Offset is optional and defaults to 0 (start from beginning of result set).
     * Used in conjunction with limit for pagination.
     *
     * @param value Zero-based starting index (0 means start from the first item)
     * @throws IllegalArgumentException if [value] is negative
     */
    fun offset(value: Int) {
        // Zero is allowed; a rejected value leaves the previous offset unchanged.
        require(value >= 0) { "Query offset must be >= 0" }
        offset = value
    }

    companion object {
        private const val MAX_LIMIT = 10000
    }

}
