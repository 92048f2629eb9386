package com.renreto.app.data

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Currency formatting + the supported currency list. */
object Money {
    val currencies = listOf("USD", "EUR", "GBP", "CNY", "JPY", "AUD", "CAD", "INR",
        "BRL", "MXN", "KRW", "THB", "VND", "IDR", "PHP", "SGD", "HKD", "AED", "ZAR", "PLN")

    /** Format a money amount in US style; unknown currency codes keep the default currency. */
    fun fmt(amount: Double, code: String): String {
        val nf = NumberFormat.getCurrencyInstance(Locale.US)
        // An invalid code throws, and swallowing it keeps the US instance's default currency, USD.
        try { nf.currency = Currency.getInstance(code) } catch (_: Exception) {}
        return nf.format(amount)
    }
}
