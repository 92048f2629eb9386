/*
 * Builds one AppState from Repo and Settings, reloads it and shows AppRoot inside FreelanceTheme.
 * AppRoot keeps a back stack of Screen values in Compose state, and the last entry decides which
 * screen composable is drawn. Tab clicks replace the whole stack with one tab root, while the
 * other screens are pushed and popped through the callbacks passed to each screen. The bottom bar
 * and the back handler both depend on that stack.
 */
package com.renreto.app

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.renreto.app.data.Repo
import com.renreto.app.data.Settings
import com.renreto.app.ui.EntryEditScreen
import com.renreto.app.ui.FreelanceTheme
import com.renreto.app.ui.ManualEntryScreen
import com.renreto.app.ui.ProjectEditorScreen
import com.renreto.app.ui.ProjectsScreen
import com.renreto.app.ui.SettingsScreen
import com.renreto.app.ui.StatementScreen
import com.renreto.app.ui.TimerScreen

/**
 * Shows msg as a short Toast, so context must be one that can show a Toast.
 */
fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/** The app's only activity: builds the data layer and shows [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new AppState is built on every onCreate, so an activity recreation starts from a
        // freshly reloaded state.
        val state = AppState(Repo(this), Settings(this))
        // reload is called before setContent, so it runs before the first composition.
        state.reload()
        setContent { FreelanceTheme { AppRoot(state) } }
    }
}

@Composable
fun AppRoot(state: AppState) {
    // Screen back stack; the last entry is the one shown.
    val stack = remember { mutableStateListOf<Screen>(Screen.Timer) }
    // last() cannot throw, because the stack starts with Timer, pop never removes the final entry,
    // and goTab adds a root right after clearing.
    val current = stack.last()
    fun push(s: Screen) { stack.add(s) }
    // With stack [Timer, SettingsScr], pop leaves [Timer]; with [Timer] alone, it does nothing.
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // Tapping Projects from [Timer] gives [Projects], so back from a tab does not return to the
    // previous tab.
    fun goTab(s: Screen) { stack.clear(); stack.add(s) }

    // The handler is disabled at a single entry, so back then falls through to the default
    // handling.
    BackHandler(enabled = stack.size > 1) { pop() }

    // Pushed screens such as settings or the editors hide the bottom bar, so tabs are only
    // reachable from a tab root.
    val showTabs = current is Screen.Timer || current is Screen.Projects || current is Screen.Statement

    Scaffold(
        bottomBar = {
            if (showTabs) {
                NavigationBar {
                    NavigationBarItem(
                        selected = current is Screen.Timer,
                        onClick = { goTab(Screen.Timer) },
                        icon = { Icon(Icons.Outlined.Timer, contentDescription = null) },
                        label = { Text(stringResource(R.string.nav_tracker)) }
                    )
                    NavigationBarItem(
                        selected = current is Screen.Projects,
                        onClick = { goTab(Screen.Projects) },
                        icon = { Icon(Icons.Outlined.Folder, contentDescription = null) },
                        label = { Text(stringResource(R.string.nav_projects)) }
                    )
                    NavigationBarItem(
                        selected = current is Screen.Statement,
                        onClick = { goTab(Screen.Statement) },
                        icon = { Icon(Icons.Outlined.PictureAsPdf, contentDescription = null) },
                        label = { Text(stringResource(R.string.nav_statement)) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // The editors get onBack and onSaved or onDone both set to pop, so cancelling and
            // saving both return to the screen that pushed them. ProjectNew passes a null
            // projectId, and ProjectEdit and EntryEdit pass the id carried in their Screen value.
            when (current) {
                is Screen.Timer -> TimerScreen(
                    state,
                    onNewProject = { push(Screen.ProjectNew) },
                    onManualEntry = { push(Screen.ManualEntry) },
                    onEditEntry = { push(Screen.EntryEdit(it)) },
                    onSettings = { push(Screen.SettingsScr) }
                )
                is Screen.Projects -> ProjectsScreen(
                    state,
                    onNewProject = { push(Screen.ProjectNew) },
                    onEditProject = { push(Screen.ProjectEdit(it)) }
                )
                is Screen.Statement -> StatementScreen(state)
                is Screen.SettingsScr -> SettingsScreen(state, onBack = { pop() })
                is Screen.ProjectNew -> ProjectEditorScreen(state, projectId = null, onBack = ::pop, onSaved = ::pop)
                is Screen.ProjectEdit -> ProjectEditorScreen(state, projectId = current.id, onBack = ::pop, onSaved = ::pop)
                is Screen.ManualEntry -> ManualEntryScreen(state, onBack = ::pop, onDone = ::pop)
                is Screen.EntryEdit -> EntryEditScreen(state, entryId = current.id, onBack = ::pop, onDone = ::pop)
            }
        }
    }
}
