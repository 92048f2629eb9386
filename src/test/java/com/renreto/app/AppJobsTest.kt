/*
 * Robolectric UI tests launch MainActivity through a Compose rule and use the app the way a person
 * would: they click text, type into labelled fields and pick dropdown options. After each step
 * they check both the screen and what Repo stored. Small helpers build into larger steps:
 * addProject goes from Projects to the editor and back to Tracker, logTime fills the manual entry
 * form, and twoProjectsWithTime lays down a fixed data set. Toasts are read through ShadowToast
 * and started activities through shadowOf. Statement tests build their dates from the current
 * calendar so they follow the run date, while other tests use fixed days.
 */
package com.renreto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.renreto.app.data.Money
import com.renreto.app.data.Project
import com.renreto.app.data.Repo
import com.renreto.app.data.formatHms
import com.renreto.app.ui.fmtTime
import com.renreto.app.ui.parseDateTime
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The jobs, run from MainActivity the way a person uses the app. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Starts MainActivity for each test and gives access to its composition, its main clock and,
     * through activityRule, to recreating the activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * lazy, so Repo is built only when first used, after the rule has started the activity; it
     * reads the same storage the UI writes.
     */
    private val repo by lazy { Repo(rule.activity) }

    /**
     * Requiring a click action picks the tappable node when the same text also shows as plain
     * text, such as the "Statement" tab versus a heading.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun tap(description: String) = rule.onNode(hasContentDescription(description)).performClick()
    /**
     * A text field's label is part of its text semantics, so the label together with a set-text
     * action finds the field.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Replacement clears the whole field first, so prefilled values such as "50.0" are overwritten
     * rather than added to.
     */
    private fun type(label: String, value: String) = field(label).performTextReplacement(value)
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * Only the newest toast is read, so each check has to come right after the action that raised
     * it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Opens the dropdown and clicks the option inside the popup, so the option is not confused
     * with the field that may show the same text, then confirms the field now shows it.
     */
    private fun pick(label: String, option: String) {
        rule.onNode(hasText(label) and hasClickAction()).performClick()
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
        rule.onNode(hasText(label) and hasClickAction()).assert(hasText(option))
    }

    /** "yyyy-MM" of this month, or of a month before it. */
    private fun month(back: Int = 0): String = SimpleDateFormat("yyyy-MM", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.MONTH, -back) }.time)
    /**
     * Gives the English month name and year of the first day of the month [back] months ago, which
     * is how the statement header is expected to read.
     */
    private fun monthLabel(back: Int): String = SimpleDateFormat("MMMM yyyy", Locale.US)
        .format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -back) }.time)

    /** Fills the open project editor and saves it. */
    private fun saveProject(name: String, client: String, rate: String, currency: String? = null) {
        type("Name", name)
        type("Client (optional)", client)
        type("Hourly rate", rate)
        // Without a currency the editor's default stays, which is USD unless the settings were
        // changed.
        if (currency != null) pick("Currency", currency)
        click("Save project")
    }

    /**
     * Starts and ends on the Tracker tab so that calls to logTime can follow right after.
     */
    private fun addProject(name: String, client: String, rate: String, currency: String? = null) {
        click("Projects")
        tap("New project")
        saveProject(name, client, rate, currency)
        click("Tracker")
    }

    /** Logs time from the Tracker; [project] null keeps the picker's first project. */
    private fun logTime(project: String?, date: String, start: String, hours: String, minutes: String, note: String = "") {
        // The Project picker labels each option as "name · client", so callers pass that form; the
        // Description field is always replaced, with "" by default.
        click("Log time manually")
        if (project != null) pick("Project", project)
        type("Date", date)
        type("Start (HH:mm)", start)
        type("Hours", hours)
        type("Minutes", minutes)
        type("Description (optional)", note)
        click("Log time")
    }

    /** Two projects, USD and EUR, with time this month and in the month before. */
    private fun twoProjectsWithTime() {
        addProject("Site revamp", "Acme", "60")
        addProject("Logo", "Studio", "100", "EUR")
        logTime("Site revamp · Acme", "${month()}-03", "09:00", "1", "30", "Kickoff")
        logTime("Logo · Studio", "${month()}-05", "10:00", "0", "45", "Wireframes")
        logTime("Site revamp · Acme", "${month(1)}-10", "09:00", "1", "0", "Old work")
    }

    /**
     * Settings opens over the tab screens, so the "Statement" tab is gone there; pressing back
     * returns to Tracker with the tabs shown again.
     */
    @Test
    fun startsOnTrackerSwitchesTabsAndPopsSettingsOnBack() {
        rule.onNode(hasText("Tracker") and hasClickAction()).assertIsSelected()
        shows("Time tracker")
        click("Projects")
        shows("No projects yet. Add one with +.")
        click("Statement")
        shows("Monthly statement")
        click("Tracker")
        tap("Settings")
        shows("Your name")
        gone("Statement")
        Espresso.pressBack()
        shows("Time tracker")
        shows("Statement")
    }

    /**
     * The new project starts from the settings defaults, 50.0 and USD; an empty name is refused
     * and nothing is stored, and then only the 90 minutes from this month count, not the 2 h from
     * last month.
     */
    @Test
    fun newProjectFromTrackerListsWithRateAndThisMonthsMinutes() {
        click("New project")
        field("Hourly rate").assert(hasText("50.0"))
        rule.onNode(hasText("Currency") and hasClickAction()).assert(hasText("USD"))
        click("Save project")
        assertEquals("Enter a project name", toast())
        assertTrue(repo.getProjects().isEmpty())
        saveProject("Site revamp", "Acme", "80", "EUR")
        val p = repo.getProjects().single()
        assertEquals(listOf("Site revamp", "Acme", 80.0, "EUR"), listOf(p.name, p.client, p.hourlyRate, p.currency))
        logTime(null, "${month()}-03", "09:00", "1", "30")
        logTime(null, "${month(1)}-03", "09:00", "2", "0")
        click("Projects")
        shows("Tipp: 80.00/h · Rechn.: 80.00/h")
        shows("Aktueller Monat (aktuelles Jahr): 90 min")
    }

    /**
     * Checks the editor prefill, a refused rate of "9x", an updated rate of 95 shown as "95.00/h",
     * a Cancel that keeps the project, and a confirmed Delete that empties both the list and the
     * repo.
     */
    @Test
    fun projectOpensWithItsValuesSavesChangesAndDeletesAfterConfirmation() {
        addProject("Site revamp", "Acme", "80", "EUR")
        click("Projects")
        click("Site revamp")
        shows("Edit project")
        field("Name").assert(hasText("Site revamp"))
        field("Client (optional)").assert(hasText("Acme"))
        field("Hourly rate").assert(hasText("80.0"))
        rule.onNode(hasText("Currency") and hasClickAction()).assert(hasText("EUR"))
        type("Hourly rate", "9x")
        click("Save project")
        assertEquals("Hourly rate must be a number", toast())
        type("Hourly rate", "95")
        click("Save project")
        shows("Tipp: 95.00/h · Rechn.: 95.00/h")
        assertEquals(95.0, repo.getProjects().single().hourlyRate, 0.0)
        click("Site revamp")
        click("Delete project")
        click("Cancel")
        assertEquals(1, repo.getProjects().size)
        click("Delete project")
        shows("Delete project?")
        click("Delete")
        shows("No projects yet. Add one with +.")
        assertTrue(repo.getProjects().isEmpty())
    }

    /**
     * Finds the node whose text looks like a clock (digits, then two mm:ss groups) and returns
     * that text.
     */
    private fun shownTime(): String = rule.onNode(SemanticsMatcher("a running time") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("""\d+:\d\d:\d\d""").matches(it.text) } == true
    }).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    /**
     * Thread.sleep moves the wall clock that the elapsed time is read from, while
     * mainClock.advanceTimeBy lets the delay loop run its ticks; the test needs both for the shown
     * time to change. About 2 s of pause must give pausedSec ≥ 2, and durationSec must equal the
     * whole span minus pausedSec.
     */
    @Test
    fun timerCountsUpPausesResumesAndStopsIntoOneEntry() {
        click("New project")
        saveProject("Site revamp", "Acme", "60")
        click("Start")
        val started = shownTime()
        Thread.sleep(1100)
        rule.mainClock.advanceTimeBy(1000)
        assertNotEquals(started, shownTime())
        click("Pause")
        shows("Paused")
        val paused = shownTime()
        Thread.sleep(2100)
        rule.mainClock.advanceTimeBy(2000)
        assertEquals(paused, shownTime())
        click("Resume")
        click("Stop")
        val e = repo.getEntries().single()
        assertFalse(e.isRunning)
        assertTrue(e.pausedSec >= 2)
        assertEquals((e.endMillis - e.startMillis) / 1000 - e.pausedSec, e.durationSec)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(e.startMillis)
        // The row text is built from the stored entry's own values, and clicking it must open that
        // entry's editor.
        click("$day ${fmtTime(e.startMillis)} · ${formatHms(e.durationSec)} · ${Money.fmt(e.amount, "USD")}")
        shows("Edit entry")
    }

    /**
     * Feb 30 is refused as a bad date; "x" hours and a zero duration both give the duration
     * message. Back leaves the form after each refusal, and nothing is stored. The entry dated
     * later must then sit above the earlier one, even though it was logged second.
     */
    @Test
    fun timeLoggedByHandShowsNewestFirstAndBadInputSavesNothing() {
        addProject("Site revamp", "Acme", "60")
        addProject("Logo", "Studio", "100", "EUR")
        val refused = listOf(
            listOf("2026-02-30", "1", "0") to "Check date and start time format",
            listOf("2026-02-03", "x", "0") to "Duration must be more than 0",
            listOf("2026-02-03", "0", "0") to "Duration must be more than 0",
        )
        for ((input, message) in refused) {
            logTime(null, input[0], "09:00", input[1], input[2])
            assertEquals(message, toast())
            tap("Back")
        }
        assertTrue(repo.getEntries().isEmpty())
        logTime("Site revamp · Acme", "2026-02-03", "09:00", "1", "30")
        logTime("Logo · Studio", "2026-02-05", "10:00", "0", "45")
        val older = rule.onNodeWithText("2026-02-03 09:00 · 1:30:00 · $90.00").fetchSemanticsNode()
        val newer = rule.onNodeWithText("2026-02-05 10:00 · 0:45:00 · €75.00").fetchSemanticsNode()
        assertTrue(newer.boundsInRoot.top < older.boundsInRoot.top)
    }

    /**
     * Moving the entry to 14:15 with 2 h 5 min gives 125 minutes and $125.00 at 60/h; a running
     * entry's row leads to a message rather than to the editor.
     */
    @Test
    fun entryEditsDeletesAndARunningOneAsksToBeStopped() {
        addProject("Site revamp", "Acme", "60")
        logTime(null, "2026-02-03", "09:00", "1", "0", "Draft")
        click("2026-02-03 09:00 · 1:00:00 · $60.00")
        shows("Site revamp · Acme")
        field("Description (optional)").assert(hasText("Draft"))
        type("Date", "2026-02-07")
        type("Start (HH:mm)", "14:15")
        type("Hours", "2")
        type("Minutes", "5")
        type("Description (optional)", "Final")
        click("Save changes")
        val e = repo.getEntries().single()
        assertEquals(parseDateTime("2026-02-07", "14:15"), e.startMillis)
        assertEquals(125L, e.durationMinutes)
        assertEquals("Final", e.note)
        click("2026-02-07 14:15 · 2:05:00 · $125.00")
        click("Delete entry")
        shows("Delete entry?")
        click("Delete")
        assertTrue(repo.getEntries().isEmpty())
        click("Start")
        rule.onNode(hasText("running", substring = true) and hasClickAction()).performClick()
        shows("This timer is still running. Stop it from the Timer tab first, then you can edit it.")
    }

    /**
     * A rate of "lots" is refused; the saved values must survive recreate() and then prefill a new
     * project's rate and currency.
     */
    @Test
    fun settingsAreKeptAcrossRestartsAndFillNewProjects() {
        tap("Settings")
        type("Default hourly rate", "lots")
        click("Save")
        assertEquals("Default rate must be a number", toast())
        type("Your name", "Ana Lima")
        type("Your email", "ana@example.com")
        pick("Default currency", "EUR")
        type("Default hourly rate", "75")
        click("Save")
        shows("Time tracker")
        rule.activityRule.scenario.recreate()
        tap("Settings")
        field("Your name").assert(hasText("Ana Lima"))
        field("Your email").assert(hasText("ana@example.com"))
        field("Default hourly rate").assert(hasText("75.0"))
        rule.onNode(hasText("Default currency") and hasClickAction()).assert(hasText("EUR"))
        tap("Back")
        click("New project")
        field("Hourly rate").assert(hasText("75.0"))
        rule.onNode(hasText("Currency") and hasClickAction()).assert(hasText("EUR"))
    }

    /**
     * Each amount shows twice, once on its project card and once in its currency's total. Clicking
     * "Logo" filters to that project, "<" steps back one month at a time, and two months back
     * there are no entries.
     */
    @Test
    fun statementShowsCardsTotalsFilterAndOtherMonths() {
        twoProjectsWithTime()
        click("Statement")
        shows(monthLabel(0))
        shows("1 entries · 1.50 h")
        shows("1 entries · 0.75 h")
        rule.onAllNodesWithText("$90.00").assertCountEquals(2)
        rule.onAllNodesWithText("€75.00").assertCountEquals(2)
        shows("Total USD")
        shows("Total EUR")
        shows("Tip: add your name and email in Settings — they appear on the statement.")
        click("Logo")
        gone("1 entries · 1.50 h")
        gone("Total USD")
        shows("1 entries · 0.75 h")
        click("<")
        shows(monthLabel(1))
        shows("1 entries · 1.00 h")
        gone("1 entries · 0.75 h")
        click("<")
        rule.onNode(hasText("No finished entries in ${monthLabel(2)} yet.", substring = true)).assertExists()
    }

    /**
     * The PDF is expected at cacheDir/exports/Statement-<yyyy-MM>.pdf; PDFBox extracts its text,
     * which must hold the settings name and email and this month's entries but not last month's.
     * It is shared through a chooser wrapping a PDF stream from the FileProvider.
     */
    @Test
    fun statementPdfIsWrittenAndShared() {
        tap("Settings")
        type("Your name", "Ana Lima")
        type("Your email", "ana@example.com")
        click("Save")
        twoProjectsWithTime()
        click("Statement")
        click("Generate PDF statement")
        val file = File(rule.activity.cacheDir, "exports/Statement-${month()}.pdf")
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        for (s in listOf("Ana Lima", "ana@example.com", "Site revamp · Acme", "Logo · Studio", "TOTAL", "$90.00", "€75.00", "Kickoff", "Wireframes"))
            assertTrue("$s in:\n$text", s in text)
        assertFalse("Old work" in text)
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertEquals(
            "content://com.renreto.app.fileprovider/exports/Statement-${month()}.pdf",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        )
    }

    /**
     * Writes straight through the repo: the second entry uses a EUR copy of the same project, so
     * the project appears on two cards. It starts 7,200,000 ms, that is 2 h, after the first, and
     * the running timer must add to neither total.
     */
    @Test
    fun statementKeepsCurrenciesApartAndLeavesRunningTimeOut() {
        val repo = repo
        val p = repo.getProject(repo.saveProject(Project(name = "Site revamp", hourlyRate = 60.0)))!!
        val start = parseDateTime("${month()}-02", "09:00")!!
        repo.addManualEntry(p, start, 60, "")
        repo.addManualEntry(p.copy(currency = "EUR"), start + 7_200_000, 30, "")
        repo.startTimer(p)
        click("Statement")
        rule.onAllNodesWithText("Site revamp").assertCountEquals(2)
        shows("1 entries · 1.00 h")
        shows("1 entries · 0.50 h")
        rule.onAllNodesWithText("$60.00").assertCountEquals(2)
        rule.onAllNodesWithText("€30.00").assertCountEquals(2)
    }
}
