package com.renreto.app.export

import com.renreto.app.data.TimeEntry

/** A group of time entries for one project. */
data class StatementGroup(
    val projectName: String,
    val clientName: String,
    val currency: String,
    val entries: List<TimeEntry>,
) {
    /**
     * Recomputed on every access. An empty entry list gives 0.0.
     */
    val hours: Double get() = entries.sumOf { it.hours }
    val amount: Double get() = entries.sumOf { it.amount }
}
