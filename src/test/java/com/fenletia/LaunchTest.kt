/*
 * Drives SplashActivity through its permission request. answerPermissions checks the request, then
 * feeds a granted or denied answer to onRequestPermissionsResult, and each test checks what the
 * splash starts next.
 */
package com.fenletia

import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import com.fenletia.act.MainActivity
import com.fenletia.act.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The launcher asks for its permissions, then opens the main screen or the settings page. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun answerPermissions(result: Int): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash consumes the back key instead of closing.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        val request = shadowOf(splash).lastRequestedPermission
        // The answer below is delivered with this same request code.
        assertEquals(1024, request.requestCode)
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application as well keeps later permission checks consistent
            // with a granted answer.
            shadowOf(splash.application).grantPermissions(*request.requestedPermissions)
        }
        splash.onRequestPermissionsResult(1024, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return splash
    }

    @Test
    fun grantedShowsSplashForASecondThenMain() {
        val splash = answerPermissions(PackageManager.PERMISSION_GRANTED)
        // Nothing starts within 900 ms, and MainActivity has started by 1100 ms, which bounds the
        // splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedOpensSettingsAndCloses() {
        val splash = answerPermissions(PackageManager.PERMISSION_DENIED)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        // The settings intent targets this app's own package.
        assertEquals("package:com.fenletia", next.dataString)
        // A toast containing the expected word must have been shown.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("权限"))
        assertTrue(splash.isFinishing)
    }
}
