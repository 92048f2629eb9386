package com.renreto.app.data

/**
 * A single tracked work session. While running, [endMillis] == 0 and the app
 * computes elapsed time as (now - startMillis - pausedSec - current pause).
 * When paused, [pauseStartMillis] is recorded and partial pause time is added
 * to [pausedSec] on resume. All times are epoch milliseconds; whole seconds
 * are stored for paused time.
 */
data class TimeEntry(
    val id: Long = 0,
    val projectId: Long,
    val projectName: String,
    val clientName: String = "",
    val rate: Double,
    val currency: String,
    val startMillis: Long,
    val endMillis: Long = 0,
    val pausedSec: Long = 0,
    val pauseStartMillis: Long = 0,
    val note: String = ""
) {
    /**
     * endMillis 0 is the running marker.
     */
    val isRunning: Boolean get() = endMillis == 0L
    /**
     * pauseStartMillis 0 means not paused. A finished entry is never paused.
     */
    val isPaused: Boolean get() = isRunning && pauseStartMillis > 0L

    /** Elapsed worked seconds at a given reference time (use now for running). */
    fun elapsedSec(now: Long = System.currentTimeMillis()): Long {
        val effectiveEnd = if (isRunning) now else endMillis
        // Integer division drops partial seconds. Start 0, end 3_725_900 and pausedSec 5 give
        // 3720.
        val raw = (effectiveEnd - startMillis) / 1000L - pausedSec
        val currentPause = if (isPaused) (now - pauseStartMillis) / 1000L else 0L
        return (raw - currentPause).coerceAtLeast(0)
    }

    /**
     * For a running entry this passes 0 as now, which clamps to 0.
     */
    val durationSec: Long get() = elapsedSec(endMillis)
    /** Whole worked minutes; partial minutes are dropped. */
    val durationMinutes: Long get() = durationSec / 60
    val hours: Double get() = durationSec / 3600.0
    /**
     * Uses rate per hour. 1.5 h at 40 gives 60.
     */
    val amount: Double get() = hours * rate
}
