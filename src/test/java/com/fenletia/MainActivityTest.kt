/*
 * Robolectric tests of the recording screen. recording() grants permissions, feeds the fake
 * microphone, launches MainActivity and taps record. Tests then read the record button's icon, the
 * wave view's drawn lists and the take file in FileUtils.tempFile to follow recording, pausing,
 * flagging and saving.
 */
package com.fenletia

import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.fenletia.act.MainActivity
import com.fenletia.utils.FileUtils
import com.fenletia.widgets.AudioWaveView
import com.fenletia.widgets.InputDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Record, flags, finish and save, leave. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun close() = closeStarted()

    private fun recording(): ActivityController<MainActivity> {
        // Permission and input must be set before the tap; otherwise the tap opens the settings
        // page, as recordWithoutPermissionOpensSettings shows.
        grantRecording()
        feedMic(20000)
        return launch(MainActivity::class.java).also { it.get().click(R.id.imgStartRecord) }
    }

    /**
     * The icon's source resource reveals the state: icon_pause while recording, icon_start_record
     * while stopped or paused.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageView>(R.id.imgStartRecord).drawable).createdFromResId

    private fun MainActivity.wave() = findViewById<AudioWaveView>(R.id.waveView)

    private fun MainActivity.flags() = findViewById<RecyclerView>(R.id.flagRv)

    @Test
    fun recordCountsTimeGrowsTheWaveAndPauses() {
        val main = recording().get()
        runFor(1500)
        val time = main.findViewById<TextView>(R.id.tvRecordTime)
        // After 1500 ms the timer may show either second, depending on where its ticks fall.
        assertTrue(time.text.toString() in listOf("00:00:01", "00:00:02"))
        assertEquals(R.mipmap.icon_pause, main.icon())
        // A square wave of 20000 peaks at 86 dB, drawn as a bar of 15 * (86 - 55).
        val bars = main.wave().drawn("heights")
        assertTrue(bars.size > 10)
        // The range leaves a margin around that value of 465.
        assertTrue(bars.all { (it as Double) in 460.0..470.0 })
        // Exactly one take file exists during recording.
        val take = File(FileUtils.tempFile).listFiles()!!.single()

        main.click(R.id.imgStartRecord)
        // Snapshots are taken 200 ms after the pause tap; the file length, bar count and time must
        // then stay fixed for 600 ms.
        runFor(200)
        val length = take.length()
        val barCount = main.wave().drawn("heights").size
        val shown = time.text.toString()
        runFor(600)
        assertEquals(R.mipmap.icon_start_record, main.icon())
        assertEquals(length, take.length())
        assertEquals(barCount, main.wave().drawn("heights").size)
        assertEquals(shown, time.text.toString())

        main.click(R.id.imgStartRecord)
        runFor(300)
        // Resuming appends to the same file rather than starting another.
        assertTrue(take.length() > length)
        assertTrue(main.wave().drawn("heights").size > barCount)
    }

    @Test
    fun recordWithoutPermissionOpensSettings() {
        val main = start(MainActivity::class.java)
        main.click(R.id.imgStartRecord)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        assertEquals(R.mipmap.icon_start_record, main.icon())
    }

    @Test
    fun flagsOnlyWhileRecordingASecondApartAndDeletable() {
        grantRecording()
        feedMic(20000)
        val main = start(MainActivity::class.java)
        main.click(R.id.btnAddFlag)
        // A flag added before recording starts is ignored.
        assertEquals(0, main.flags().adapter!!.itemCount)

        main.click(R.id.imgStartRecord)
        runFor(300)
        main.click(R.id.btnAddFlag)
        runFor(300)
        // This flag comes only about 300 ms after the first and is ignored; the next one, about
        // 1.2 s after, is kept.
        main.click(R.id.btnAddFlag)
        assertEquals(1, main.flags().adapter!!.itemCount)
        runFor(900)
        main.click(R.id.btnAddFlag)
        runFor(100)
        assertEquals(listOf("1", "2"), rows(main.flags(), R.id.tvFlagNo))
        val times = rows(main.flags(), R.id.tvFlagTime)
        // The first flag, about 300 ms in, shows as 00:00:00 because the partial second is
        // dropped.
        assertEquals("00:00:00", times[0])
        assertNotEquals(times[0], times[1])
        assertEquals(2, main.wave().drawn("flags").size)

        // Deleting a row also removes its mark from the wave.
        main.flags().getChildAt(1).findViewById<ImageView>(R.id.btnDelete).performClick()
        runFor(100)
        assertEquals(listOf("1"), rows(main.flags(), R.id.tvFlagNo))
        assertEquals(1, main.wave().drawn("flags").size)
    }

    @Test
    fun completeAsksANameChecksItAndSaves() {
        val main = recording().get()
        runFor(500)
        main.click(R.id.btnComplete)
        // Half a second in, completing opens no dialog.
        assertNull(main.dialog<InputDialog>())
        runFor(1000)
        main.click(R.id.btnAddFlag)
        runFor(200)

        main.click(R.id.btnComplete)
        // Opening the name dialog pauses the recording; its btnRecord button closes it and
        // resumes.
        assertEquals(R.mipmap.icon_start_record, main.icon())
        main.dialog<InputDialog>()!!.view!!.findViewById<TextView>(R.id.btnRecord).performClick()
        runFor(100)
        assertNull(main.dialog<InputDialog>())
        assertEquals(R.mipmap.icon_pause, main.icon())

        main.click(R.id.btnComplete)
        val dialog = main.dialog<InputDialog>()!!.view!!
        val name = dialog.findViewById<EditText>(R.id.etFileName)
        // The suggested name follows mdHms: four digits, an underscore and six digits.
        assertTrue(name.text.matches(Regex("\\d{4}_\\d{6}")))
        val refusals = mapOf("" to "请输入录音文件名称", ".take" to "文件不能以.开头", "a/b" to "文件名不能包含")
        for ((bad, toast) in refusals) {
            name.setText(bad)
            dialog.findViewById<TextView>(R.id.btnSave).performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast))
            // Each refused name leaves the dialog open and shows the matching toast.
            assertTrue(main.dialog<InputDialog>()!!.isAdded)
        }
        name.setText("take1")
        dialog.findViewById<TextView>(R.id.btnSave).performClick()
        runFor(100)
        assertEquals("录音已保存", ShadowToast.getTextOfLatestToast())

        val wav = File(FileUtils.wavePath, "take1.wav")
        // Standard little-endian WAV header fields: offset 24 is the sample rate, here the default
        // 22050, and offset 40 is the data size, the file length minus the 44-byte header.
        val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(22050, header.getInt(24))
        assertEquals(wav.length() - 44, header.getInt(40).toLong())
        assertTrue(wav.length() > 44 + 22050)
        val wave = File(FileUtils.wavePath, "take1.wave").readText().split(",")
        // The .wave file ends with the quality label, after the heights.
        assertEquals("标准", wave.last())
        assertTrue(wave.size > 10)
        assertEquals(1, File(FileUtils.wavePath, "take1.flag").readText().split(",").size)

        // After saving, the screen starts over with zero time, no bars, no flags and recording
        // stopped.
        assertEquals("00:00:00", main.findViewById<TextView>(R.id.tvRecordTime).text.toString())
        assertTrue(main.wave().drawn("heights").isEmpty())
        assertEquals(0, main.flags().adapter!!.itemCount)
        assertEquals(R.mipmap.icon_start_record, main.icon())
    }

    @Test
    fun aNameDialogOutlivingItsScreenCloses() {
        val main = recording()
        runFor(1100)
        main.get().click(R.id.btnComplete)
        assertTrue(main.get().dialog<InputDialog>()!!.isAdded)
        // recreate() rebuilds the activity while the dialog is showing, and the new screen must
        // not keep the dialog.
        main.recreate()
        runFor(100)
        assertNull(main.get().dialog<InputDialog>())
    }

    @Test
    fun firstBackOnlyWarns() {
        val main = start(MainActivity::class.java)
        // The first back press is consumed with a warning toast and leaves the screen open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }
}
