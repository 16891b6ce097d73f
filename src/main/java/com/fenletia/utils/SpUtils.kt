/*
 * Keeps the chosen sample rate in a private preferences file and falls back to 22050 when none is
 * saved. Every access fetches the preferences through context, so any call before it is assigned
 * throws.
 */
package com.fenletia.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings. BaseActivity hands it the application context before any screen reads it.
 */
object SpUtils {

    lateinit var context: Context

    private const val KEY_SAMPLE_RATE = "sample_rate"

    private val sp: SharedPreferences
        get() = context.getSharedPreferences("recorder", Context.MODE_PRIVATE)

    fun getSampleRate(): Int = sp.getInt(KEY_SAMPLE_RATE, AudioSampleRate.HZ_22050.sampleRate)

    fun saveSampleRate(sampleRate: Int) {
        sp.edit().putInt(KEY_SAMPLE_RATE, sampleRate).apply()
    }
}
