/*
 * Helpers for Robolectric tests of screens that record. Activities built here go into one list
 * that outlives a single test, so each test should end with closeStarted. Real recorder threads
 * and the paused main looper only move on together through runFor.
 */
package com.fenletia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import com.fenletia.utils.FileUtils
import com.fenletia.widgets.AudioWaveView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration

/** The microphone hears a square wave of this amplitude, one pull every 20 ms. */
fun feedMic(amplitude: Int) {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Runs on the recorder thread; the sleep paces PullTransport's loop instead of letting
            // it spin.
            Thread.sleep(20)
            // Samples alternate +amplitude and -amplitude, so the peak is the amplitude: 1000
            // gives AudioChunk.maxAmplitude 20·log10(1000) = 60. Values past 32767 wrap in
            // toShort.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 2 == 0) amplitude else -amplitude).toShort()
            return sizeInShorts
        }
    })
}

fun grantRecording() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

/** Lets real threads (recorder, timers, loaders) and the main looper's clock run on together. */
fun runFor(millis: Long) {
    // Only whole 50 ms steps run: runFor(120) covers 100 ms, and anything under 50 does nothing.
    for (i in 0 until millis / 50) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

private val started = mutableListOf<ActivityController<*>>()

fun <T : Activity> launch(clazz: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(clazz, intent).setup().also { started.add(it) }

fun <T : Activity> start(clazz: Class<T>): T = launch(clazz).get()

/** Closes what the test started: a recorder still running stops, EventBus forgets the screens. */
fun closeStarted() {
    // Activities are torn down in launch order, each through pause, stop and destroy.
    started.forEach { it.pause().stop().destroy() }
    started.clear()
}

/** Starts the activity that [from] asked for last, as Android would. */
fun <T : Activity> follow(from: Activity, clazz: Class<T>): T {
    // If nothing was started this is null, and the next line throws.
    val intent = shadowOf(from).nextStartedActivity
    require(intent.component!!.className == clazz.name) { "started ${intent.component}" }
    return launch(clazz, intent).get()
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // idle runs only tasks already due; delayed work needs runFor.
    shadowOf(Looper.getMainLooper()).idle()
}

inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

/** The bars and flags a wave view draws. */
@Suppress("UNCHECKED_CAST")
fun AudioWaveView.drawn(name: String): List<Any> =
    AudioWaveView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as List<Any>

fun rows(list: ViewGroup, id: Int): List<String> =
    (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(id).text.toString() }

fun recordings(): File = File(FileUtils.wavePath).apply { mkdirs() }
