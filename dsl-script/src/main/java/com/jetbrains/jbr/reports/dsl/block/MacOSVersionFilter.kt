package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filters by specific macOS version information.
 *
 * This block provides detailed filtering options for macOS systems, allowing you
 * to filter based on both version number and build number. This provides more
 * granular control than the general OSFilter when you need to target specific
 * macOS releases.
 *
 * Example Usage:
 * ```kotlin
 * os {
 *     version.startsWith("12.3")  // macOS 12.3.x
 *     build.eq("21G72")
 * }
 * ```
 *
 * @see FilterQueryBlock
 * @see OSFilter
 * @see SystemFilter
 */
class MacOSVersionFilter : FilterQueryBlock("os") {

    /**
     * Expression for filtering by macOS version number.
     *
     * This expression filters systems based on the macOS version.
     * Common supported version formats include:
     * - Full version: "13.4.1"
     * - Minor version: "12.7"
     * - Major version: "13"
     * - Prefix matching: Use startsWith("12.6") for all 12.6.x versions
     *
     * **Examples:**
     * ```kotlin
     * version.eq("13.4.1")           // macOS 13.4.1
     * version.startsWith("12.6")     // macOS 12.6.x
     * version.eq("14.0")             // macOS 14.0
     * version.neq("10.12")           // Exclude macOS 10.12
     * version.startsWith("13")       // macOS 13.x
     * ```
     */
    val version = TextExpression("Version")

    /**
     * Expression for filtering by macOS build number.
     *
     * This lets you target specific builds of a macOS version, which is
     * useful when tracking down issues that only appear in particular
     * builds or when you need to exclude known problematic builds.
     *
     * Build numbers are alphanumeric identifiers like "21G72" or "22E261".
     * They provide even more specificity than version numbers.
     *
     * **Examples:**
     * ```kotlin
     * build.eq("21G72")              // Specific build
     * build.neq("22E261")            // Exclude specific build
     * build.startsWith("21G")        // All builds starting with 21G
     * ```
     */
    val build = TextExpression("Build")
}
