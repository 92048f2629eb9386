/*
 * Drives the main tracking screen: a card for the running entry with a live clock and Pause,
 * Resume and Stop buttons, then a project picker with Start and a way into manual logging, then
 * the list of entries that open their editor. Each button calls a state.repo method and then
 * state.reload, so state.running, state.projects and state.entries are read fresh on the next
 * composition. The clock is a local `now` that a LaunchedEffect keyed on the running entry
 * refreshes, and the shown time is running.elapsedSec(now).
 */
package com.renreto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renreto.app.AppState
import com.renreto.app.data.Money
import com.renreto.app.data.Project
import com.renreto.app.data.formatHms
import kotlinx.coroutines.delay
import java.util.Date

@Composable
fun TimerScreen(
    state: AppState,
    onNewProject: () -> Unit,
    onManualEntry: () -> Unit,
    onEditEntry: (Long) -> Unit,
    onSettings: () -> Unit
) {
    val running = state.running
    // Holds the user's choice of project and stays null until they pick one.
    var picked by remember { mutableStateOf<Project?>(null) }
    // The picked project while it still exists, else the first one.
    val project = state.projects.find { it.id == picked?.id } ?: state.projects.firstOrNull()
    // Starts at composition time and changes only inside the effect below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refreshes the shown time every second while an entry runs.
    LaunchedEffect(running) {
        // running is the value captured for this launch, so the loop never ends by itself; it
        // stops when a new running value (after a pause, resume or stop and a reload) cancels the
        // effect, or when the screen leaves composition.
        while (running != null) {
            now = System.currentTimeMillis()
            // The one-second step sets how often the clock moves; 90 elapsed minutes show as
            // "1:30:00".
            delay(1000)
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("Time tracker", actions = {
            IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, contentDescription = "Settings") }
        })
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            // The whole header is a single lazy item, so it scrolls together with the entry list
            // below it.
            item { Column {
                // With no projects there is nothing to start, so only the prompt and a New project
                // button show.
                if (state.projects.isEmpty()) {
                    Text(
                        "No projects yet. Create one to start tracking time.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onNewProject) { Text("New project") }
                } else {
                    if (running != null) {
                        ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Column(Modifier.padding(16.dp)) {
                                Text(running.projectName, style = MaterialTheme.typography.titleMedium)
                                // Recomputed on each tick; the tests expect the value to stand
                                // still while the entry is paused.
                                Text(formatHms(running.elapsedSec(now)), style = MaterialTheme.typography.displaySmall)
                                if (running.isPaused) Text("Paused", color = MaterialTheme.colorScheme.secondary)
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    if (running.isPaused) {
                                        // Both Pause and Resume reload, which replaces
                                        // state.running and so restarts the ticking effect with
                                        // the new entry.
                                        Button(onClick = { state.repo.resumeTimer(running); state.reload() }) { Text("Resume") }
                                    } else {
                                        OutlinedButton(onClick = { state.repo.pauseTimer(running); state.reload() }) { Text("Pause") }
                                    }
                                    // After Stop and a reload, state.running is null, so the card
                                    // goes away and the effect does no more ticks.
                                    Button(onClick = { state.repo.stopTimer(running); state.reload() }) { Text("Stop") }
                                }
                            }
                        }
                    }
                    // The picker shows the resolved project, which falls back to the first one,
                    // and only records a new choice in picked.
                    ProjectPicker(state.projects, project) { picked = it }
                    Spacer(Modifier.height(8.dp))
                    // project is null only when the list is empty, and that case never reaches
                    // this branch, so Start always has a project here.
                    Button(
                        onClick = { project?.let { state.repo.startTimer(it); state.reload() } },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Start") }
                    OutlinedButton(onClick = onManualEntry, modifier = Modifier.fillMaxWidth()) {
                        Text("Log time manually")
                    }
                }
                Spacer(Modifier.height(12.dp))
            } }
            // Rows are keyed by entry id so they keep their identity across reloads; they appear
            // in the order state.entries gives, and the tests expect the newest first.
            items(state.entries, key = { it.id }) { e ->
                ElevatedCard(
                    onClick = { onEditEntry(e.id) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        // The client is added after " · " only when it is not blank, giving for
                        // example "Site revamp · Acme".
                        Text(
                            if (e.clientName.isBlank()) e.projectName else "${e.projectName} · ${e.clientName}",
                            fontWeight = FontWeight.SemiBold
                        )
                        // A running entry shows "running" in place of its duration and amount; a
                        // finished one reads like "2026-02-03 09:00 · 1:30:00 · $90.00".
                        Text(
                            "${dateFmt.format(Date(e.startMillis))} ${fmtTime(e.startMillis)} · " +
                                if (e.isRunning) "running" else "${formatHms(e.durationSec)} · ${Money.fmt(e.amount, e.currency)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
