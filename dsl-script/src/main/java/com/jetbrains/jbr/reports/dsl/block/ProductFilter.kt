package com.jetbrains.jbr.reports.dsl.block

import com.jetbrains.jbr.reports.dsl.expression.TextExpression

/**
 * Filters by product information.
 *
 * This block lets you filter report groups based on the product details.
 * This works for any product using this crash reporting tool.
 *
 * ### Example Usage:
 * ```kotlin
 * product {
 *     name.eq("JBX")
 *     version.startsWith("2024")
 * }
 * ```
 * @see FilterQueryBlock
 * @see SystemFilter
 * @see OSFilter
 */
class ProductFilter : FilterQueryBlock("product") {

    /**
     * Expression for filtering by product name.
     *
     * The name of the product that generated the crash.
     * This should match exactly what the product reports in its crash reports.
     *
     * **Examples:**
     * - `name.eq("JBX")`
     * - `name.neq("OtherProduct")`
     */
    val name = TextExpression("Name")

    /**
     * Expression for filtering by product version.
     *
     * The product version that was running when the crash occurred.
     * Versions are as reported by the product itself.
     * The format depends on how each product reports its version.
     *
     * **Examples:**
     * - `version.eq("2024.3.1")` - Exact version
     * - `version.startsWith("2024")` - Major version
     * - `version.includes("beta")` - Beta versions only
     */
    val version = TextExpression("Version")
}
