/*
 * Top-level helpers for starting screens, short toasts, time text and logging; each overload or
 * JvmName variant forwards to one implementation.
 */
package com.fenletia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun startAct(activity: Activity, clazz: Class<*>) {
    activity.startActivity(Intent(activity, clazz))
}

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Without this name, the plain function and the extension above would both compile to a static
 * showToast(Context, String) and clash.
 */
@JvmName("showToastIn")
fun showToast(context: Context, msg: String) = context.showToast(msg)

/**
 * Milliseconds as hours, minutes and seconds: 3723000 gives "01:02:03".
 */
fun ms2str(ms: Long): String {
    // Integer division drops leftover milliseconds, so 1999 gives 00:00:01; hours never wrap, so
    // 90000000 gives 25:00:00.
    val seconds = ms / 1000
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/**
 * This avoids the same JVM signature clash as showToastIn, here against ms2str(Long).
 */
@JvmName("longMs2str")
fun Long.ms2str(): String = ms2str(this)

fun Int.ms2str(): String = ms2str(toLong())

fun getYmdhms(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

/**
 * The current time, the default name of a new recording.
 */
val mdHms: String
    get() = SimpleDateFormat("MMdd_HHmmss", Locale.US).format(Date())

fun myLogi(msg: String) {
    Log.i("recorder", msg)
}
