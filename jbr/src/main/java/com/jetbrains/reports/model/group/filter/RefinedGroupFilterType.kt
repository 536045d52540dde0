package com.jetbrains.reports.model.group.filter

/**
 * The report fields whose values are offered as refined-group filters; stored by name.
 */
enum class RefinedGroupFilterType {
    JBR_VERSION,
    SOURCE_LOCATION,
    SIGNAL_CODE,
    SIGNAL_NAME,
    OS_KIND,
    OS_NAME,
}
