package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filters by operating system information.
 *
 * This block allows you to filter report groups based on the operating system
 * they were created on. You can filter by OS family (e.g., "OS X") or by
 * kind (e.g., "Unknown").
 *
 * Example Usage:
 * ```kotlin
 * os {
 *     name.eq("OS X")
 * }
 * ```
 *
 * ```kotlin
 * os {
 *     kind.neq("Unknown")
 * }
 * ```
 *
 * @see FilterQueryBlock
 * @see MacOSVersionFilter
 * @see SystemFilter
 */
class OSFilter : FilterQueryBlock("os") {

    /**
     * Expression for filtering by operating system name/family.
     *
     * This is the broad OS family that we normalize. Values like "OSX" (any version
     * of OS X/macOS), "Windows" (any Windows version), "Linux" (any Linux distribution),
     * etc.
     *
     * **Examples:**
     * - `name.eq("OSX")` - Any macOS version
     * - `name.neq("Unknown")` - Known operating systems only
     * - `name.startsWith("Lin")` - Hypothetically, Lin{anything}
     */
    val name = TextExpression("Name")

    /**
     * Expression for filtering by operating system kind/variant.
     *
     * This provides additional OS information when the name alone isn't sufficient.
     * The meaning depends on the OS family - for Unix-like systems it might be
     * the kernel (Linux, Darwin, ...), and so on.
     *
     * Common values include "Unknown" for unidentified systems.
     *
     * **Examples:**
     * - `kind.eq("Unknown")` - Could not identify OS details
     * - `kind.neq("Unknown")` - Successfully identified OS
     */
    val kind = TextExpression("Kind")
}
