/*
 * Renders one statement group's summary inside a card: the project name in bold, an optional
 * client name, then a full-width row with entry count and hours on the left and the amount on the
 * right. The class keeps the group, and its invoke operator lets callers use an instance like a
 * composable function.
 */
package com.renreto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renreto.app.data.Money
import com.renreto.app.data.formatHours
import com.renreto.app.export.StatementGroup

/**
 * Card body for one statement group, invoked with the card's ColumnScope from its content lambda.
 */
internal class GroupCardContent(private val group: StatementGroup) {
    /**
     * Draws only from the group passed at construction, so recomposition shows whatever that group
     * holds now.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text(group.projectName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A blank or whitespace-only client name adds no line, so the spacer comes straight
            // after the project name.
            if (group.clientName.isNotBlank())
                Text(group.clientName, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                // With three entries this reads "3 entries · " followed by the formatHours text,
                // and the count is the size of the entry list.
                Text(group.entries.size.toString() + " entries · " + formatHours(group.hours))
                // SpaceBetween pushes the formatted amount to the right edge, opposite the count
                // label.
                Text(Money.fmt(group.amount, group.currency), fontWeight = FontWeight.Bold)
            }
        }
    }
}
