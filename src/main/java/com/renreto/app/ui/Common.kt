package com.renreto.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The screens' top bar; a back arrow shows when [onBack] is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = actions
    )
}

/** HH:mm of a time, in the device's time zone. */
fun fmtTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

/** An hourly rate as text: 50.0 gives "50.00/h". */
fun formatRate(rate: Double): String = "%.2f/h".format(rate)

/** The first instant of the month after the one that [monthStart] falls in. */
fun monthEndExclusive(monthStart: Long): Long = Calendar.getInstance().apply {
    timeInMillis = monthStart
    add(Calendar.MONTH, 1)
}.timeInMillis
