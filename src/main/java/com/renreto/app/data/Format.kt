/*
 * Formats durations as text: 3725 seconds becomes 1:02:05, and hours show two decimals.
 */
package com.renreto.app.data

/** Formatting helpers. */

fun formatHms(totalSec: Long): String {
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return "%d:%02d:%02d".format(h, m, s)
}

fun formatHours(hours: Double): String = "%.2f h".format(hours)
