package com.renreto.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renreto.app.AppState
import com.renreto.app.data.resolveRate

/**
 * Adds one item per project in state.projects; clicking a card passes that project's id to onOpen,
 * and monthStart picks the month whose logged time each card shows.
 */
internal fun LazyListScope.projectListContent(
    state: AppState,
    onOpen: (Long) -> Unit,
    monthStart: Long,
) {
    // Keying items by project id lets Compose keep each card tied to its project when the list
    // changes order; two projects with the same id would clash as keys.
    items(state.projects, key = { it.id }) { p ->
        // Minutes logged on this project within the month that starts at monthStart
        val monthEnd = monthEndExclusive(monthStart)
        // An entry counts only if its start time lies in [monthStart, monthEnd), so time that
        // starts before the month is left out; with no matching entries the sum is 0.
        val monthMins = state.entries
            .filter { it.projectId == p.id && it.startMillis >= monthStart && it.startMillis < monthEnd }
            .sumOf { it.durationMinutes }
        ElevatedCard(
            onClick = { onOpen(p.id) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        ) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                Text(p.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Tipp: ${formatRate(p.hourlyRate)} · Rechn.: ${formatRate(p.resolveRate(null))}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The total stays in plain minutes, so entries of 45 and 30 minutes show as 75
                // min.
                Text(
                    "Aktueller Monat (aktuelles Jahr): ${monthMins} min",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
