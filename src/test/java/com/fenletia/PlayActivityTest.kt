/*
 * Robolectric tests of the play screen. openPlay() saves one take with flags at 1000 and 2000 ms,
 * replaces or deletes its wave file, and gives the player shadow a 3000 ms duration. It then taps
 * the list row and follows the started PlayActivity, from which tests read titles, icons, flag
 * rows and bar counts.
 */
package com.fenletia

import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.fenletia.act.FileListActivity
import com.fenletia.act.PlayActivity
import com.fenletia.utils.FileUtils
import com.fenletia.widgets.AudioPlayWaveView
import com.fenletia.widgets.CommandDialog
import com.fenletia.widgets.InputDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** A tapped row plays, and is renamed, deleted or shared from the play screen. */
@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {

    @After
    fun close() = closeStarted()

    /** A 3 s recording of 30 bars (100 ms each) with flags at 1 s and 2 s, opened from the list. */
    private fun openPlay(wave: Boolean = true): Pair<FileListActivity, PlayActivity> {
        val wav = record("take", 1_600_000_000_000, 3000, "1000,2000")
        // Writes 1.0,2.0,...,30.0, then the label, in the layout record() uses; with wave false,
        // the file is deleted to test the missing-wave path.
        File(recordings(), "take.wave").apply { if (wave) writeText((1..30).joinToString("") { "$it.0," } + "标准") else delete() }
        // The player shadow needs media info for each source: a 3000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val list = openList()
        (list.findViewById<RecyclerView>(R.id.rv).getChildAt(0).findViewById<View>(R.id.tvFileName).parent as View).performClick()
        return list to follow(list, PlayActivity::class.java)
    }

    private fun PlayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayActivity.icon() = shadowOf(findViewById<ImageView>(R.id.btnPlay).drawable).createdFromResId

    private fun PlayActivity.bars() = findViewById<AudioPlayWaveView>(R.id.waveView).drawn("heights").size

    /**
     * Reports whether the .wav, .wave and .flag files exist, in that order.
     */
    private fun side(name: String) = listOf("wav", "wave", "flag").map { File(FileUtils.wavePath, "$name.$it").exists() }

    @Test
    fun playsWithWaveAndFlagsSeeksAndEnds() {
        val (_, play) = openPlay()
        assertEquals("take.wav", play.text(R.id.tvTitle))
        assertEquals("00:00:03", play.text(R.id.tvFileDuration))
        assertEquals("标准", play.text(R.id.tvQuality))
        val flags = play.findViewById<RecyclerView>(R.id.flagRv)
        assertEquals(listOf("00:00:01", "00:00:02"), rows(flags, R.id.tvFlagTime))
        // Thirty bars over 3000 ms is 100 ms per bar, so flags at 1000 and 2000 ms mark bars 10
        // and 20.
        assertEquals(listOf(10, 20), play.findViewById<AudioPlayWaveView>(R.id.waveView).drawn("flags"))

        play.click(R.id.btnPlay)
        assertEquals(R.mipmap.icon_pause, play.icon())
        runFor(500)
        val seekBar = play.findViewById<SeekBar>(R.id.seekBar)
        // Progress is in milliseconds, so 500 ms of playing lands near 500, with a margin.
        assertTrue(seekBar.progress in 300..700)
        assertTrue(play.bars() > 0)
        play.click(R.id.btnPlay)
        assertEquals(R.mipmap.icon_play, play.icon())

        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        drag.onProgressChanged(seekBar, 2000, true)
        drag.onStopTrackingTouch(seekBar)
        assertEquals("00:00:02", play.text(R.id.tvPlayTime))
        // Seeking to 2000 ms shows 2000 / 100 = 20 bars, and playback resumes after the drag.
        assertEquals(20, play.bars())
        assertEquals(R.mipmap.icon_pause, play.icon())
        runFor(1500)
        assertEquals(R.mipmap.icon_play, play.icon())
        // Another 1500 ms passes the 3000 ms end: the icon returns to play and progress stays at
        // the maximum.
        assertEquals(3000, seekBar.progress)
        play.click(R.id.btnPlay)
        runFor(300)
        // Playing after the end starts over from zero, so 300 ms shows only a few bars, while the
        // flags stay where they were.
        assertTrue(play.bars() in 1..5)
        assertEquals(listOf(10, 20), play.findViewById<AudioPlayWaveView>(R.id.waveView).drawn("flags"))

        flags.getChildAt(0).performClick()
        // Tapping the first flag row seeks to 1000 ms, which is bar 10, and plays.
        assertEquals(10, play.bars())
        assertEquals(R.mipmap.icon_pause, play.icon())
    }

    @Test
    fun playsAndSeeksToAFlagWithoutAWaveFile() {
        val (_, play) = openPlay(wave = false)
        play.click(R.id.btnPlay)
        runFor(300)
        val seekBar = play.findViewById<SeekBar>(R.id.seekBar)
        assertTrue(seekBar.progress > 0)
        play.findViewById<RecyclerView>(R.id.flagRv).getChildAt(1).performClick()
        runFor(200)
        // Without a wave file, playing and seeking by flag still work.
        assertTrue(seekBar.progress >= 2000)
    }

    @Test
    fun renameChecksTheNameAndRenamesTheSideFiles() {
        val (list, play) = openPlay()
        play.click(R.id.btnEdit)
        var dialog = play.dialog<InputDialog>()!!.view!!
        // The name is offered without its .wav extension.
        assertEquals("take", dialog.findViewById<EditText>(R.id.etFileName).text.toString())
        dialog.findViewById<EditText>(R.id.etFileName).setText("talk")
        dialog.findViewById<View>(R.id.btnRecord).performClick()
        // btnRecord closes the dialog without renaming, even when a new name has been typed.
        assertEquals(listOf(true, true, true), side("take"))

        play.click(R.id.btnEdit)
        dialog = play.dialog<InputDialog>()!!.view!!
        dialog.findViewById<EditText>(R.id.etFileName).setText("a:b")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        // A colon is refused with the same message as a slash.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件名不能包含"))
        dialog.findViewById<EditText>(R.id.etFileName).setText("talk")
        // The media framework reads the renamed file's duration when the list reloads.
        ShadowMediaMetadataRetriever.addMetadata(File(FileUtils.wavePath, "talk.wav").path, METADATA_KEY_DURATION, "3000")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        runFor(300)
        // All three files move to the new name, and both the play title and the list row follow.
        assertEquals(listOf(false, false, false), side("take"))
        assertEquals(listOf(true, true, true), side("talk"))
        assertEquals("talk.wav", play.text(R.id.tvTitle))
        assertEquals(listOf("talk.wav"), rows(list.findViewById(R.id.rv), R.id.tvFileName))
    }

    @Test
    fun deleteAsksThenTheListDeletesTheRecording() {
        val (list, play) = openPlay()
        play.click(R.id.btnDelete)
        play.dialog<CommandDialog>()!!.view!!.findViewById<View>(R.id.btnCancel).performClick()
        runFor(100)
        assertNull(play.dialog<CommandDialog>())
        assertFalse(play.isFinishing)
        // Cancel closes only the dialog; the screen and the files stay.
        assertEquals(listOf(true, true, true), side("take"))

        play.click(R.id.btnDelete)
        play.dialog<CommandDialog>()!!.view!!.findViewById<View>(R.id.btnConfirm).performClick()
        runFor(100)
        assertTrue(play.isFinishing)
        // Confirming closes the play screen, and the list deletes all three files and shows its
        // empty view.
        assertEquals(listOf(false, false, false), side("take"))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.nofile).visibility)
    }

    @Test
    fun shareSendsTheRecordingsContentUri() {
        val (_, play) = openPlay()
        play.click(R.id.btnShare)
        val send = shadowOf(play).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The recording is shared as a content URI under the expected provider authority, ending
        // with the file name, rather than as a file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.pen.recorder.fileProvider", uri.authority)
        assertTrue(uri.path!!.endsWith("/take.wav"))
    }
}
