/*
 * Compose screens for logging a time entry by hand and for editing or deleting a finished one,
 * built from a shared project dropdown, shared date and duration fields, and a strict date-time
 * parser. Each screen keeps its field text in remembered state and checks it only when the button
 * is pressed. On success a screen writes through state.repo, calls state.reload() so the loaded
 * lists pick up the change, shows a toast and then calls onDone.
 */
package com.renreto.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renreto.app.AppState
import com.renreto.app.data.Money
import com.renreto.app.data.Project
import com.renreto.app.toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date-only format for the date fields. */
internal val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * Strict date+time parse. Impossible dates (e.g. Apr 31) are rejected,
 * since parsing isn't lenient.
 */
private val dtFmt: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
    isLenient = false
}

/**
 * Joins the two fields with a single space to match the "yyyy-MM-dd HH:mm" pattern and returns
 * epoch milliseconds in the device's default time zone, or null when the text cannot be parsed.
 */
fun parseDateTime(date: String, time: String): Long? = try {
    dtFmt.parse("$date $time")?.time
} catch (e: Exception) {
    // ParseException from malformed text lands here, so callers only ever have to check for null.
    null
}

/**
 * Read-only text field that opens a menu of projects; the caller owns the selection and only
 * learns of changes through onSelect. Both the field and the menu items show "name · client", or
 * just the name when the client is blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectPicker(
    projects: List<Project>,
    selected: Project?,
    onSelect: (Project) -> Unit
) {
    // Open/closed state is local to the picker; tapping the anchor flips it through
    // onExpandedChange.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // readOnly with an empty onValueChange means the text changes only when a menu item is
        // picked and the caller passes a new selected.
        OutlinedTextField(
            value = selected?.let { if (it.client.isBlank()) it.name else "${it.name} · ${it.client}" }
                ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text("Project") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )
        // ExposedDropdownMenu comes from the ExposedDropdownMenuBox scope, which is why it needs
        // no import.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One item per project in list order; an empty list gives an empty menu.
            projects.forEach { p ->
                DropdownMenuItem(
                    text = {
                        Text(if (p.client.isBlank()) p.name else "${p.name} · ${p.client}")
                    },
                    onClick = { onSelect(p); expanded = false }
                )
            }
        }
    }
}

/**
 * Stateless layout: the caller holds all four strings and gets each edit as raw text through the
 * callbacks, with no checking done here. The date field takes a 1.2 weight against 1 for the start
 * field.
 */
@Composable
private fun DateDurationFields(
    date: String, onDate: (String) -> Unit,
    start: String, onStart: (String) -> Unit,
    hours: String, onHours: (String) -> Unit,
    minutes: String, onMinutes: (String) -> Unit
) {
    Row {
        OutlinedTextField(
            value = date, onValueChange = onDate, label = { Text("Date") },
            modifier = Modifier.weight(1.2f)
        )
        // A Spacer padded 6.dp on every side takes 12.dp of width, which is the gap between the
        // two fields.
        Spacer(Modifier.padding(6.dp))
        OutlinedTextField(
            value = start, onValueChange = onStart, label = { Text("Start (HH:mm)") },
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(12.dp))
    Row {
        // The number keyboard is only a hint and does not stop other characters, so callers still
        // parse the text with toLongOrNull.
        OutlinedTextField(
            value = hours, onValueChange = onHours, label = { Text("Hours") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.padding(6.dp))
        OutlinedTextField(
            value = minutes, onValueChange = onMinutes, label = { Text("Minutes") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun ManualEntryScreen(state: AppState, onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so this is the first project at first composition; if the list was
    // empty then, it stays null until the user picks one, and the save check catches that.
    var project by remember { mutableStateOf(state.projects.firstOrNull()) }
    // Defaults to today's date, a 09:00 start and a one-hour duration.
    var date by remember { mutableStateOf(dateFmt.format(Date())) }
    var start by remember { mutableStateOf("09:00") }
    var hours by remember { mutableStateOf("1") }
    var minutes by remember { mutableStateOf("0") }
    var note by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("Log time manually", onBack)
        Column(Modifier.padding(16.dp)) {
            // With no projects the form is not shown at all, only this hint.
            if (state.projects.isEmpty()) {
                Text(
                    "Create a project first, then you can log time against it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                ProjectPicker(state.projects, project) { project = it }
                Spacer(Modifier.height(12.dp))
                DateDurationFields(date, { date = it }, start, { start = it },
                    hours, { hours = it }, minutes, { minutes = it })
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = note, onValueChange = { note = it },
                    label = { Text("Description (optional)") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(24.dp))
                // Checks run in order (project, then date and start, then duration), and the first
                // one that fails shows its toast and saves nothing. Hours are converted to
                // minutes: hours "1" and minutes "30" give 90; "0" and "0" give 0 and are
                // rejected; a non-numeric field gives -1 and is rejected. Only the total is
                // checked, so minutes above 59 are allowed, and a negative part passes if the sum
                // stays positive (hours "1", minutes "-15" gives 45).
                Button(
                    onClick = {
                        val p = project
                        val startMs = parseDateTime(date.trim(), start.trim())
                        val h = hours.toLongOrNull()
                        val m = minutes.toLongOrNull()
                        // A field that isn't a number makes the duration invalid
                        val totalMin = if (h == null || m == null) -1L else h * 60 + m
                        when {
                            p == null -> toast(context, "Pick a project")
                            startMs == null -> toast(context, "Check date and start time format")
                            totalMin <= 0 -> toast(context, "Duration must be more than 0")
                            else -> {
                                // The duration goes to the repository in minutes, with the note
                                // trimmed.
                                state.repo.addManualEntry(p, startMs, totalMin, note.trim())
                                state.reload()
                                toast(context, "Time logged")
                                onDone()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Log time") }
            }
        }
    }
}

@Composable
fun EntryEditScreen(state: AppState, entryId: Long, onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Uses the entry from the loaded list when it is there and asks the repository otherwise.
    val entry = state.entries.find { it.id == entryId } ?: state.repo.getEntry(entryId)

    Column(Modifier.fillMaxSize()) {
        AppTopBar("Edit entry", onBack)
        if (entry == null) {
            Text("Entry not found.", Modifier.padding(16.dp))
            // Column is inline, so this return leaves EntryEditScreen itself, with only the top
            // bar and the message drawn.
            return
        }
        // Running entries are shown a message instead of the form.
        if (entry.isRunning) {
            Text(
                "This timer is still running. Stop it from the Timer tab first, then you can edit it.",
                Modifier.padding(16.dp)
            )
            return
        }
        // The fields are seeded from the entry once, when first composed.
        var date by remember { mutableStateOf(dateFmt.format(Date(entry.startMillis))) }
        var start by remember { mutableStateOf(fmtTime(entry.startMillis)) }
        // Seconds are split into whole hours and leftover minutes: 5430 s shows hours "1" and
        // minutes "30". The last 30 s are not shown, and saving unchanged fields passes 90
        // minutes.
        var hours by remember { mutableStateOf((entry.durationSec / 3600).toString()) }
        var minutes by remember { mutableStateOf(((entry.durationSec % 3600) / 60).toString()) }
        var note by remember { mutableStateOf(entry.note) }
        var confirmDelete by remember { mutableStateOf(false) }

        // Delete happens only from this dialog: it removes the entry, reloads, closes the dialog
        // and leaves the screen.
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("Delete entry?") },
                text = { Text("Delete this time entry? This can't be undone.") },
                confirmButton = {
                    TextButton(onClick = {
                        state.repo.deleteEntry(entry.id)
                        state.reload()
                        confirmDelete = false
                        toast(context, "Entry deleted")
                        onDone()
                    }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                }
            )
        }

        Column(Modifier.padding(16.dp)) {
            // Drops the separator when the client is blank: "Design · " trims to "Design ·",
            // trimEnd removes the "·", and the last trim leaves "Design".
            Text(
                "${entry.projectName} · ${entry.clientName}".trim().trimEnd('·').trim(),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            // Shows the rate and currency stored on the entry.
            Text(
                "Billed at ${Money.fmt(entry.rate, entry.currency)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
            DateDurationFields(date, { date = it }, start, { start = it },
                hours, { hours = it }, minutes, { minutes = it })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = note, onValueChange = { note = it },
                label = { Text("Description (optional)") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            // Same date, start and duration checks as manual entry, without the project check,
            // because the project cannot be changed here.
            Button(
                onClick = {
                    val startMs = parseDateTime(date.trim(), start.trim())
                    val h = hours.toLongOrNull()
                    val m = minutes.toLongOrNull()
                    // A field that isn't a number makes the duration invalid
                    val totalMin = if (h == null || m == null) -1L else h * 60 + m
                    when {
                        startMs == null -> toast(context, "Check date and start time format")
                        totalMin <= 0 -> toast(context, "Duration must be more than 0")
                        else -> {
                            // Passes the original entry together with the new start, minutes and
                            // trimmed note.
                            state.repo.updateFinishedEntry(entry, startMs, totalMin, note.trim())
                            state.reload()
                            toast(context, "Entry updated")
                            onDone()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save changes") }
            Spacer(Modifier.height(12.dp))
            // Only raises the confirmation flag; nothing is deleted until the dialog's Delete is
            // pressed.
            OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Delete entry")
            }
        }
    }
}
