package com.renreto.app.data

/**
 * displayRate appends /h, so 50.0 in USD shows as $50.00/h.
 */
data class Project(
    val id: Long = 0,
    val name: String,
    val client: String = "",
    val hourlyRate: Double = 0.0,
    val currency: String = "USD",
) { fun displayRate(): String = "${Money.fmt(hourlyRate, currency)}/h" }

/** The rate to bill: [override] when one is given, else the project's own. */
fun Project.resolveRate(override: Double?): Double = override ?: hourlyRate
