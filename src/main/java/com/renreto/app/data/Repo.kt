/*
 * Stores projects and time entries in two SQLite tables and layers a single-timer workflow on top
 * of them. Reads map cursor rows into `Project` and `TimeEntry`, putting defaults in place of null
 * text columns. Saves insert when the id is 0 and otherwise update by id. The timer methods read
 * an entry, adjust its pause or end fields, and write it back through `saveEntry`, so callers
 * should pass the latest stored copy of an entry.
 */
package com.renreto.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

class Repo(context: Context) {
    private val helper = DbHelper(context.applicationContext)
    /**
     * A getter, so every use asks the helper for its writable database rather than caching one
     * here.
     */
    private val db get() = helper.writableDatabase

    // -------- Projects --------

    fun getProjects(): List<Project> {
        val out = mutableListOf<Project>()
        db.query("projects", null, null, null, null, null, "name ASC").use { c ->
            while (c.moveToNext()) out.add(
                Project(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")) ?: "",
                    client = c.getString(c.getColumnIndexOrThrow("client")) ?: "",
                    hourlyRate = c.getDouble(c.getColumnIndexOrThrow("hourly_rate")),
                    currency = c.getString(c.getColumnIndexOrThrow("currency")) ?: "USD"
                )
            )
        }
        return out
    }

    /**
     * Loads every project and scans the list, so the cost grows with the table size.
     */
    fun getProject(id: Long): Project? = getProjects().firstOrNull { it.id == id }

    fun saveProject(p: Project): Long {
        val v = ContentValues().apply {
            put("name", p.name)
            put("client", p.client)
            put("hourly_rate", p.hourlyRate)
            put("currency", p.currency)
        }
        // Id 0 marks an unsaved project; insert returns the new row id. An update returns the
        // caller's id whether or not a row matched.
        return if (p.id == 0L) db.insert("projects", null, v)
        else { db.update("projects", v, "id=?", arrayOf(p.id.toString())); p.id }
    }

    fun deleteProject(id: Long) { db.delete("projects", "id=?", arrayOf(id.toString())) }

    // -------- Time entries --------

    private fun cursorToEntry(c: Cursor) = TimeEntry(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        projectId = c.getLong(c.getColumnIndexOrThrow("project_id")),
        projectName = c.getString(c.getColumnIndexOrThrow("project_name")) ?: "",
        clientName = c.getString(c.getColumnIndexOrThrow("client_name")) ?: "",
        rate = c.getDouble(c.getColumnIndexOrThrow("rate")),
        currency = c.getString(c.getColumnIndexOrThrow("currency")) ?: "USD",
        startMillis = c.getLong(c.getColumnIndexOrThrow("start_ms")),
        endMillis = c.getLong(c.getColumnIndexOrThrow("end_ms")),
        pausedSec = c.getLong(c.getColumnIndexOrThrow("paused_sec")),
        pauseStartMillis = c.getLong(c.getColumnIndexOrThrow("pause_start_ms")),
        note = c.getString(c.getColumnIndexOrThrow("note")) ?: ""
    )

    /**
     * The id is left out so inserts get a database-assigned id and updates never change it.
     */
    private fun entryToValues(e: TimeEntry) = ContentValues().apply {
        put("project_id", e.projectId)
        put("project_name", e.projectName)
        put("client_name", e.clientName)
        put("rate", e.rate)
        put("currency", e.currency)
        put("start_ms", e.startMillis)
        put("end_ms", e.endMillis)
        put("paused_sec", e.pausedSec)
        put("pause_start_ms", e.pauseStartMillis)
        put("note", e.note)
    }

    fun getEntries(): List<TimeEntry> {
        val out = mutableListOf<TimeEntry>()
        // Newest start first; the id breaks ties between entries with equal start times.
        db.query("entries", null, null, null, null, null, "start_ms DESC, id DESC").use { c ->
            while (c.moveToNext()) out.add(cursorToEntry(c))
        }
        return out
    }

    fun getEntry(id: Long): TimeEntry? = db.query(
        "entries", null, "id=?", arrayOf(id.toString()), null, null, null
    ).use { c -> if (c.moveToFirst()) cursorToEntry(c) else null }

    /**
     * A zero end time marks a running entry; if several exist, the one started last wins.
     */
    fun getRunningEntry(): TimeEntry? = db.query(
        "entries", null, "end_ms=0", null, null, null, "start_ms DESC"
    ).use { c -> if (c.moveToFirst()) cursorToEntry(c) else null }

    /**
     * The range is half-open, so an entry starting exactly at toMs is excluded. Running entries
     * are skipped, and the filter runs in memory over all entries.
     */
    fun getEntriesInRange(fromMs: Long, toMs: Long): List<TimeEntry> =
        getEntries().filter { it.startMillis in fromMs until toMs && !it.isRunning }

    fun saveEntry(e: TimeEntry): Long {
        return if (e.id == 0L) db.insert("entries", null, entryToValues(e))
        else { db.update("entries", entryToValues(e), "id=?", arrayOf(e.id.toString())); e.id }
    }

    fun deleteEntry(id: Long) { db.delete("entries", "id=?", arrayOf(id.toString())) }

    // -------- Timer operations --------

    fun startTimer(project: Project, now: Long = System.currentTimeMillis()): Long {
        // Stops any running entry at the same `now`, so the old end and the new start match and
        // only one timer runs.
        val running = getRunningEntry()
        if (running != null) stopTimer(running, now)
        // Copies the project's name, client, rate and currency into the entry, so later edits to
        // the project leave this entry's amount unchanged.
        return saveEntry(
            TimeEntry(
                projectId = project.id,
                projectName = project.name,
                clientName = project.client,
                rate = project.hourlyRate,
                currency = project.currency,
                startMillis = now
            )
        )
    }

    fun pauseTimer(e: TimeEntry, now: Long = System.currentTimeMillis()) {
        if (e.isRunning && !e.isPaused) {
            saveEntry(e.copy(pauseStartMillis = now))
        }
    }

    fun resumeTimer(e: TimeEntry, now: Long = System.currentTimeMillis()) {
        if (e.isPaused) {
            // Integer division drops partial seconds: a 2,500 ms pause adds 2 s. Clamping keeps a
            // clock that moved backwards from adding negative time.
            val pausedFor = ((now - e.pauseStartMillis) / 1000L).coerceAtLeast(0)
            saveEntry(e.copy(pausedSec = e.pausedSec + pausedFor, pauseStartMillis = 0))
        }
    }

    fun stopTimer(e: TimeEntry, now: Long = System.currentTimeMillis()): Long {
        // Stopping while paused first folds the open pause into `pausedSec`, so that time is not
        // counted as work.
        val updated = if (e.isPaused) {
            val pausedFor = ((now - e.pauseStartMillis) / 1000L).coerceAtLeast(0)
            e.copy(pausedSec = e.pausedSec + pausedFor, pauseStartMillis = 0)
        } else e
        return saveEntry(updated.copy(endMillis = now))
    }

    fun addManualEntry(
        project: Project,
        startMillis: Long,
        durationMinutes: Long,
        note: String
    ): Long {
        // Manual entries are saved already finished: 30 minutes gives `endMillis` = start +
        // 1,800,000.
        return saveEntry(
            TimeEntry(
                projectId = project.id,
                projectName = project.name,
                clientName = project.client,
                rate = project.hourlyRate,
                currency = project.currency,
                startMillis = startMillis,
                endMillis = startMillis + durationMinutes * 60_000L,
                note = note
            )
        )
    }

    /** Edit a finished entry's start time and duration (minutes). */
    fun updateFinishedEntry(
        e: TimeEntry,
        startMillis: Long,
        durationMinutes: Long,
        note: String
    ) {
        // Paused seconds are added back so `durationSec` equals the requested minutes: 30 min with
        // 120 s paused sets end = start + 1,920,000, and (1,920 − 120) / 60 = 30.
        saveEntry(
            e.copy(
                startMillis = startMillis,
                endMillis = startMillis + durationMinutes * 60_000L + e.pausedSec * 1000L,
                note = note
            )
        )
    }
}
