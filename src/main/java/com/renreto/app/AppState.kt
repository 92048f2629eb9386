package com.renreto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renreto.app.data.Project
import com.renreto.app.data.Repo
import com.renreto.app.data.Settings
import com.renreto.app.data.TimeEntry

/**
 * Reactive layer over [Repo]. Views read its state and observe changes; [reload]
 * refreshes the state from the repo and bumps [tick].
 */
class AppState(val repo: Repo, val settings: Settings) {
    var projects by mutableStateOf<List<Project>>(emptyList()); private set
    var entries by mutableStateOf<List<TimeEntry>>(emptyList()); private set
    var running by mutableStateOf<TimeEntry?>(null); private set
    var tick by mutableStateOf(0); private set

    fun reload() {
        projects = repo.getProjects()
        entries = repo.getEntries()
        running = repo.getRunningEntry()
        // Incremented on every reload, so anything reading tick sees a change even when the
        // reloaded lists compare equal to the old ones.
        tick++
    }
}
