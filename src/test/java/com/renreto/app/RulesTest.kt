/*
 * Checks the time-tracking rules against a Repo built on a Robolectric application context. Each
 * test drives the timer with explicit now values in milliseconds, then reads the entry back by id
 * and asserts its fields.
 */
package com.renreto.app

import androidx.test.core.app.ApplicationProvider
import com.renreto.app.data.Project
import com.renreto.app.data.Repo
import com.renreto.app.ui.monthEndExclusive
import com.renreto.app.ui.parseDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: the timer, edited durations, dates and month ranges. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val repo = Repo(ApplicationProvider.getApplicationContext())
    private val project = Project(id = 1, name = "Site revamp", hourlyRate = 60.0)

    @Test
    fun aSecondPauseKeepsTheFirstAndStoppingWhilePausedLeavesThePauseOut() {
        val id = repo.startTimer(project, now = 0)
        repo.pauseTimer(repo.getEntry(id)!!, now = 10_000)
        // A second pause at 20 s must leave pauseStartMillis at 10 s.
        repo.pauseTimer(repo.getEntry(id)!!, now = 20_000)
        assertEquals(10_000L, repo.getEntry(id)!!.pauseStartMillis)
        // Stopping at 70 s while paused counts 70 − 10 = 60 s as paused, which leaves 10 s of
        // work.
        repo.stopTimer(repo.getEntry(id)!!, now = 70_000)
        val e = repo.getEntry(id)!!
        assertEquals(60L, e.pausedSec)
        assertEquals(10L, e.durationSec)
        assertFalse(e.isPaused)
    }

    @Test
    fun startingWhileAnotherRunsStopsItFirst() {
        val first = repo.startTimer(project, now = 0)
        val second = repo.startTimer(project.copy(id = 2, name = "Logo"), now = 90_000)
        assertEquals(90_000L, repo.getEntry(first)!!.endMillis)
        assertEquals(second, repo.getRunningEntry()!!.id)
        // The range query lists only the stopped first entry, not the running second one.
        assertEquals(listOf(first), repo.getEntriesInRange(0, 100_000).map { it.id })
    }

    @Test
    fun anEditedDurationLeavesPausedTimeOut() {
        val id = repo.startTimer(project, now = 0)
        repo.pauseTimer(repo.getEntry(id)!!, now = 60_000)
        repo.resumeTimer(repo.getEntry(id)!!, now = 660_000)
        repo.stopTimer(repo.getEntry(id)!!, now = 720_000)
        // The pause from 60 s to 660 s is 10 minutes, yet the edited 90 minutes stays 90.
        repo.updateFinishedEntry(repo.getEntry(id)!!, 3_600_000, 90, "")
        assertEquals(90L, repo.getEntry(id)!!.durationMinutes)
    }

    @Test
    fun impossibleDatesAndTimesAreRefused() {
        assertNull(parseDateTime("2026-04-31", "09:00"))
        // April has 30 days, and hours end at 23, so both inputs give null.
        assertNull(parseDateTime("2026-04-30", "24:30"))
    }

    @Test
    fun aMonthEndsAtTheFirstInstantOfTheNextOneAcrossTheYear() {
        // December's end rolls over into January of the next year.
        assertEquals(parseDateTime("2027-01-01", "00:00"), monthEndExclusive(parseDateTime("2026-12-01", "00:00")!!))
        assertEquals(parseDateTime("2026-03-01", "00:00"), monthEndExclusive(parseDateTime("2026-02-01", "00:00")!!))
    }
}
