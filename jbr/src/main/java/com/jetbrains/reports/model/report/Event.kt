package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.hserr.miner.artifact.JVMEvent
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * One event line of a crash log (`events`), linked to its report through `eventToFeature`.
 * [time] is seconds since the process start.
 */
data class Event(
    val time: Double,
    val threadName: String?,
    val message: String,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable() {
    companion object {
        fun fromJVMEvent(event: JVMEvent): Event = Event(event.time, event.threadName, event.message)
    }
}
