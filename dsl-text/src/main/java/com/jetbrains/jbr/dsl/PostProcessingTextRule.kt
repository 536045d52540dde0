/*
 * Bundles a block type and a field name with a function that transforms a TextExpression.
 */
package com.jetbrains.jbr.dsl

data class PostProcessingTextRule(
    val blockType: String,
    val fieldName: String,
    val funToApply: (TextExpression) -> TextExpression
) {
}
