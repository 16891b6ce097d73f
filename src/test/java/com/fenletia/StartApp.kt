/*
 * Walks the app under Robolectric from its launcher entry, through the first permission request
 * and along each screen the current one starts, ending where none starts another.
 */
package com.fenletia

import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start, kept out of the test run: starts the manifest's launcher activity as Android
 * does, grants what it asks as a user does, runs on and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() carries the launcher to resumed before anything is granted; the cast needs it to
        // be an AppCompatActivity.
        var screen: AppCompatActivity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<AppCompatActivity>, launch).setup().get()
        // The launcher must ask for permissions during setup, or request is null and the next line
        // throws.
        val request = shadowOf(screen).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Two seconds of main-looper time let delayed work run, such as the stub ad's posted
        // onNoAD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        while (true) {
            val next = shadowOf(screen).nextStartedActivity ?: break
            // An intent with no component names no class to build, so it is skipped.
            if (next.component == null) continue
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<AppCompatActivity>, next).setup().get()
        }
        println("The app reached ${screen.javaClass.simpleName}")
    }
}
