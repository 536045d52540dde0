package com.jetbrains.jbr.reports.dsl.expression

/**
 * Boolean operator joining two expressions
 *
 */
enum class ExpressionOperator {
    /**
     * BinaryExpression renders these in lowercase; a new value needs a branch in its when.
     */
    AND,
    OR
}
