/*
 * Keeps the user's name, email, default currency and default hourly rate in a private preferences
 * file named "settings". Each getter returns a default when its key is missing, and each setter
 * writes with `apply()`, so the disk write happens asynchronously.
 */
package com.renreto.app.data

import android.content.Context

class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var userName: String
        get() = prefs.getString("userName", "") ?: ""
        set(v) = prefs.edit().putString("userName", v).apply()

    var userEmail: String
        get() = prefs.getString("userEmail", "") ?: ""
        set(v) = prefs.edit().putString("userEmail", v).apply()

    /**
     * The stored key is "currencyCode", not the property name.
     */
    var defaultCurrency: String
        get() = prefs.getString("currencyCode", "USD") ?: "USD"
        set(v) = prefs.edit().putString("currencyCode", v).apply()

    /**
     * The rate is stored as a Float, so the Double read back can differ slightly from the value
     * set.
     */
    var defaultRate: Double
        get() = prefs.getFloat("defaultRate", 50f).toDouble()
        set(v) = prefs.edit().putFloat("defaultRate", v.toFloat()).apply()
}
