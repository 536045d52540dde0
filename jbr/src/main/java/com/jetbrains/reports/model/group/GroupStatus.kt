package com.jetbrains.reports.model.group

/**
 * Status of a refined group. The numeric [value] is what is stored in the `status` field, and the
 * stores leave out deleted groups with `status != 2`.
 */
enum class GroupStatus(val value: Int) {
    OPEN(0),
    FIXED(1),
    DELETED(2),
    REOPENED(3),
    THIRD_PARTY(4),
}
