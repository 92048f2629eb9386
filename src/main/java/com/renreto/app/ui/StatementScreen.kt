/*
 * Shows one month of entries as statement groups, one per project and currency, lets the user step
 * between months and narrow to a single project, and exports the visible groups as a shared PDF.
 * StatementScreen rebuilds the month range, entries, groups and per-currency totals on every
 * recomposition from its year, month and filterProject state. The same groups and totals feed both
 * the on-screen list and StatementDoc.makePdf, so the PDF matches what is displayed.
 * StatementGroupItem and TotalsItem draw the individual pieces.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renreto.app.AppState
import com.renreto.app.data.Money
import com.renreto.app.toast
import com.renreto.app.export.StatementDoc
import com.renreto.app.export.StatementGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun StatementScreen(state: AppState) {
    val ctx = LocalContext.current
    // now only seeds the starting year and month; Calendar.MONTH is zero-based, so month stays in
    // 0..11.
    val now = Calendar.getInstance()
    var year by remember { mutableIntStateOf(now.get(Calendar.YEAR)) }
    var month by remember { mutableIntStateOf(now.get(Calendar.MONTH)) }
    var filterProject by remember { mutableStateOf<String?>(null) }

    val (from, to) = run {
        // set(year, month, day, h, m, s) leaves milliseconds untouched, so they are cleared
        // separately or both bounds would carry the current instant's milliseconds.
        val s = Calendar.getInstance().apply { set(year, month, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // to is the start of the following month; for month 11, add carries into January of year +
        // 1.
        val e = Calendar.getInstance().apply { set(year, month, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0); add(Calendar.MONTH, 1) }.timeInMillis
        s to e
    }
    val monthEntries = state.repo.getEntriesInRange(from, to)
    // Names come from the whole month, not the filtered list, so every project chip stays
    // available after one is picked.
    val projectNames = monthEntries.map { it.projectName }.distinct().sorted()
    val scoped = if (filterProject == null) monthEntries else monthEntries.filter { it.projectName == filterProject }
    // A project billed in two currencies becomes two groups; the client name is taken from the
    // first entry with a non-blank one, or is empty if none has it.
    val groups: List<StatementGroup> = scoped.groupBy { Pair(it.projectName, it.currency) }
        .map { (key, list) -> StatementGroup(key.first, list.firstOrNull { it.clientName.isNotBlank() }?.clientName.orEmpty(), key.second, list) }
        .sortedBy { it.projectName }
    // Sums group amounts per currency so different currencies are never added together; with a
    // project filter active, only that project counts.
    val totals: Map<String, Double> = groups.groupBy { it.currency }.mapValues { (_, gs) -> gs.sumOf { it.amount } }

    val periodLabel = run {
        val f = SimpleDateFormat("MMMM yyyy", Locale.US)
        // set(year, month, 1) keeps the current time of day, which does not matter because only
        // month and year are formatted; Locale.US fixes English month names.
        f.format(Calendar.getInstance().apply { set(year, month, 1) }.time)
    }
    // month + 1 turns the zero-based month into a calendar number, so month 0 ends in "-01".
    val periodFile = String.format("%04d-%02d", year, month + 1)

    Column(Modifier.fillMaxSize()) {
        AppTopBar("Monthly statement")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Going back from month 0 wraps to 11 of the previous year; the filter resets because
            // that project may have no entries in the new month.
            IconButton(onClick = {
                if (month == 0) { month = 11; year-- } else month--
                filterProject = null
            }) { Text("<", style = MaterialTheme.typography.titleMedium) }
            Text(periodLabel, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            IconButton(onClick = {
                if (month == 11) { month = 0; year++ } else month++
                filterProject = null
            }) { Text(">", style = MaterialTheme.typography.titleMedium) }
        }

        // Chips appear only with two or more projects, since with one the filter would change
        // nothing.
        if (projectNames.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(
                    selected = filterProject == null,
                    onClick = { filterProject = null },
                    label = { Text("All projects") }
                )
                projectNames.forEach { p ->
                    FilterChip(
                        selected = filterProject == p,
                        onClick = { filterProject = p },
                        label = { Text(p) }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        if (groups.isEmpty()) {
            Text(
                "No finished entries in $periodLabel yet. Hours you track or log this month will appear here, ready to turn into a statement.",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // The item key joins project and currency, mirroring the grouping key.
                items(groups, key = { it.projectName + "|" + it.currency }) { g -> StatementGroupItem(g) }
                item(key = "totals") { TotalsItem(totals) }
            }
            Button(
                onClick = {
                    val file = StatementDoc.makePdf(ctx, state.settings, periodLabel, periodFile, groups, totals)
                    StatementDoc.shareFile(ctx, file, "application/pdf", "Share statement")
                    toast(ctx, "Statement PDF created")
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) { Text("Generate PDF statement") }
            if (state.settings.userName.isBlank()) {
                Text(
                    "Tip: add your name and email in Settings — they appear on the statement.",
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** One statement group as a card. */
@Composable
fun StatementGroupItem(g: StatementGroup) {
    // GroupCardContent(g) yields a content function that is invoked with the card's scope as its
    // receiver.
    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) { GroupCardContent(g)(this) }
}

/** One total line a currency. */
@Composable
fun TotalsItem(totals: Map<String, Double>) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // One row per currency in the map's order, which follows the first appearance of each
        // currency among the name-sorted groups; an empty map draws nothing.
        for ((cur, total) in totals) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Total $cur", fontWeight = FontWeight.Bold)
                Text(Money.fmt(total, cur), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
