/*
 * Builds the project list and the project editor on top of the shared AppState. The list shows a
 * hint when there are no projects, and otherwise hands its rows to projectListContent together
 * with the start of the current month. The editor seeds local text state from the stored project,
 * or from the settings defaults for a new one. It checks the input on Save, writes through
 * state.repo, calls state.reload so other screens see the change, and then leaves through onSaved.
 * Deletion waits on a confirmation dialog driven by a local flag, and CurrencyPicker is the
 * currency dropdown the settings screen also uses.
 */
package com.renreto.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import java.util.Calendar

@Composable
fun ProjectsScreen(state: AppState, onNewProject: () -> Unit, onEditProject: (Long) -> Unit) {
    // The first instant of the current month.
    val monthStart = remember {
        // Keeps the current year and month, sets day 1 at 00:00:00 and clears the milliseconds, so
        // any moment on the 15th becomes midnight on the 1st in the device's time zone; remember
        // without keys computes this once while the screen stays composed.
        Calendar.getInstance().apply {
            set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 0, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    Column(Modifier.fillMaxSize()) {
        AppTopBar("Projects", actions = {
            IconButton(onClick = onNewProject) { Icon(Icons.Filled.Add, contentDescription = "New project") }
        })
        // With no projects the screen shows only the hint that points at the + action in the top
        // bar.
        if (state.projects.isEmpty()) {
            Text(
                "No projects yet. Add one with +.",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                // monthStart is passed down for the list's current-month figures; the tests expect
                // 90 minutes logged this month to show while two hours logged in the month before
                // do not count.
                projectListContent(state, onOpen = onEditProject, monthStart = monthStart)
            }
        }
    }
}

/**
 * Edits a stored project when projectId is given and creates a new one when it is null; both Save
 * and Delete end by calling onSaved.
 */
@Composable
fun ProjectEditorScreen(state: AppState, projectId: Long?, onBack: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    // Keyed on projectId, so a different id reads the project again; the value is read once and
    // does not follow later changes in the repo.
    val existing = remember(projectId) { projectId?.let { state.repo.getProject(it) } }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var client by remember { mutableStateOf(existing?.client ?: "") }
    // The field states have no key, so they are seeded only on first composition; the rate is kept
    // as text so partial input such as "9x" can be typed, and a default of 50.0 shows as "50.0".
    var rate by remember { mutableStateOf((existing?.hourlyRate ?: state.settings.defaultRate).toString()) }
    var currency by remember { mutableStateOf(existing?.currency ?: state.settings.defaultCurrency) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The dialog opens only for a stored project, since the Delete button that sets the flag
    // exists only then.
    if (confirmDelete && existing != null) {
        // Confirming deletes by id, reloads AppState so the list drops the project, clears the
        // flag, toasts and leaves through onSaved; the dialog tells the user that logged entries
        // are kept.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete project?") },
            text = { Text("Delete ${existing.name}? Its logged entries stay. This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    state.repo.deleteProject(existing.id)
                    state.reload()
                    confirmDelete = false
                    toast(context, "Project deleted")
                    onSaved()
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            }
        )
    }

    Column(Modifier.fillMaxSize()) {
        // The title depends on whether a stored project was loaded, and passing onBack makes the
        // back arrow show.
        AppTopBar(if (existing == null) "New project" else "Edit project", onBack)
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text("Name") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = client, onValueChange = { client = it }, label = { Text("Client (optional)") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            // Rate and currency share one row, each with weight 1f, so they split the width
            // evenly.
            Row {
                OutlinedTextField(
                    value = rate, onValueChange = { rate = it }, label = { Text("Hourly rate") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f)
                )
                // padding(6.dp) on an empty Spacer yields a 12dp gap between the two fields.
                Spacer(Modifier.padding(6.dp))
                CurrencyPicker("Currency", currency, { currency = it }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    val r = rate.trim().toDoubleOrNull()
                    when {
                        name.isBlank() -> toast(context, "Enter a project name")
                        r == null -> toast(context, "Hourly rate must be a number")
                        else -> {
                            // Passing the existing id updates that project and passing 0 creates a
                            // new one; name and client are trimmed, and the currency is stored as
                            // picked.
                            state.repo.saveProject(Project(existing?.id ?: 0, name.trim(), client.trim(), r, currency))
                            // The reload comes before onSaved so the screen shown next already
                            // lists the saved values.
                            state.reload()
                            toast(context, "Project saved")
                            onSaved()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save project") }
            // Only a stored project offers Delete; tapping it sets the flag that opens the dialog
            // on the next recomposition.
            if (existing != null) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Delete project")
                }
            }
        }
    }
}

/** A read-only field that picks one of [Money.currencies]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CurrencyPicker(label: String, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // Whether the menu is open is local state; the chosen value is owned by the caller through
    // selected and onSelect.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // The field is read-only with an empty onValueChange, so its text changes only through a
        // menu pick; menuAnchor ties the menu's position to the field and lets a tap on it open
        // the menu.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item reports its code to the caller and then closes the menu.
            Money.currencies.forEach { c ->
                DropdownMenuItem(text = { Text(c) }, onClick = { onSelect(c); expanded = false })
            }
        }
    }
}
