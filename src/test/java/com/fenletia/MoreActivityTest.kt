/*
 * Tests the quality picker and the swipes between the main and More screens. checked() counts a
 * quality as chosen only when its check mark is VISIBLE and both of its texts are selected.
 */
package com.fenletia

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.fenletia.act.MainActivity
import com.fenletia.act.MoreActivity
import com.fenletia.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The sound quality is picked on the More screen, kept, shown and recorded with. */
@RunWith(RobolectricTestRunner::class)
class MoreActivityTest {

    @After
    fun close() = closeStarted()

    private fun MoreActivity.checked(check: Int, quality: Int, sample: Int) =
        findViewById<View>(check).visibility == View.VISIBLE &&
            findViewById<TextView>(quality).isSelected && findViewById<TextView>(sample).isSelected

    @Test
    fun pickedQualityIsKeptShownAndRecordedWith() {
        grantRecording()
        feedMic(1000)
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        // btnTilteLeft opens More while nothing is recording.
        main.click(R.id.btnTilteLeft)
        val more = follow(main, MoreActivity::class.java)
        // The Stand option is chosen before any pick.
        assertTrue(more.checked(R.id.imgStandCheck, R.id.tvStand, R.id.tvStandS))

        more.click(R.id.btnHD)
        assertTrue(more.checked(R.id.imgHDCheck, R.id.tvHD, R.id.tvHDS))
        assertFalse(more.checked(R.id.imgStandCheck, R.id.tvStand, R.id.tvStandS))
        more.click(R.id.btnTilteLeft)
        assertTrue(more.isFinishing)
        // A fresh More screen reading HD shows that the pick was stored, not just displayed.
        assertTrue(start(MoreActivity::class.java).checked(R.id.imgHDCheck, R.id.tvHD, R.id.tvHDS))

        // Pausing and resuming MainActivity makes it show the stored rate.
        controller.pause().resume()
        assertEquals("高清 48kHz", main.findViewById<TextView>(R.id.tvSampleRate).text.toString())
        main.click(R.id.imgStartRecord)
        runFor(200)
        val take = File(FileUtils.tempFile).listFiles()!!.single()
        // The take's header carries 48000 at offset 24, the sample-rate field.
        assertEquals(48000, ByteBuffer.wrap(take.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN).getInt(24))
        main.click(R.id.btnTilteLeft)
        // While recording, the same button starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun swipe(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        // Sends DOWN, MOVE and UP 10 ms apart along y = 300, with the MOVE halfway between.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300f, 0))
    }

    @Test
    fun rightSwipeOpensAndLeftSwipeCloses() {
        val main = start(MainActivity::class.java)
        // A rightward drag on the main view opens More, and a leftward drag on More closes it.
        swipe(main.findViewById(R.id.mainView), 100f, 400f)
        val more = follow(main, MoreActivity::class.java)
        swipe(more.findViewById(R.id.moreView), 400f, 100f)
        assertTrue(more.isFinishing)
    }
}
