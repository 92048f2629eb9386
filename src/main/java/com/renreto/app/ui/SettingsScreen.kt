/*
 * Lets the user edit the name, email, default currency and default hourly rate held in
 * state.settings. Each value is copied into local Compose state on first composition, so edits
 * stay local until Save. Save parses the rate first and writes all four values back to settings
 * only if it parses, then toasts and returns through onBack. New projects take their starting
 * currency and rate from these defaults in the project editor.
 */
package com.renreto.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.renreto.app.toast

@Composable
fun SettingsScreen(state: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    // The shared settings object; assigning its properties is how values are stored, and the tests
    // expect them to survive an activity recreation.
    val settings = state.settings
    var name by remember { mutableStateOf(settings.userName) }
    var email by remember { mutableStateOf(settings.userEmail) }
    var currency by remember { mutableStateOf(settings.defaultCurrency) }
    // The rate is held as text so any input can be typed, and a default of 75.0 shows as "75.0".
    var rate by remember { mutableStateOf(settings.defaultRate.toString()) }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("Settings", onBack)
        Column(Modifier.padding(16.dp)) {
            Text(
                "Your name and email appear on the PDF statement.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text("Your name") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = email, onValueChange = { email = it }, label = { Text("Your email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Text("New projects start with", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // This is the same dropdown as in the project editor; with no modifier passed it takes
            // its default size.
            CurrencyPicker("Default currency", currency, { currency = it })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = rate, onValueChange = { rate = it }, label = { Text("Default hourly rate") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    val r = rate.trim().toDoubleOrNull()
                    if (r == null) {
                        toast(context, "Default rate must be a number")
                    } else {
                        // Name and email are trimmed before storing; the currency needs no
                        // trimming because it comes from the fixed list.
                        settings.userName = name.trim()
                        settings.userEmail = email.trim()
                        settings.defaultCurrency = currency
                        settings.defaultRate = r
                        toast(context, "Settings saved")
                        // The app returns to the previous screen only after all four values are
                        // written.
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
        }
    }
}
