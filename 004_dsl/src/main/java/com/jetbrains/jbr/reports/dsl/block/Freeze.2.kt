package com.jetbrains.jbr.reports.dsl.block

/**
 * Builder entry point that runs init on a new Freeze and returns it configured.
 */
fun freeze(init: Freeze.() -> Unit): Freeze {
    val freeze = Freeze()
    init(freeze)
    return freeze
}
