/*
 * Robolectric tests of the recordings list. record() writes a recording's files into recordings()
 * and registers its duration with the media shadow. openList() starts the list and polls until
 * loading ends. Each test then reads row texts through rows() and drives the screen with clicks,
 * synthesized touches and EventBus posts, and closeStarted() runs after every test.
 */
package com.fenletia

import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fenletia.act.FileListActivity
import com.fenletia.act.PlayActivity
import com.fenletia.event.FileBeanEvent
import com.fenletia.event.RefreshListEvent
import com.fenletia.utils.FileUtils
import com.fenletia.utils.getYmdhms
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** The recordings list, its search, and swipe to delete. */
@RunWith(RobolectricTestRunner::class)
class FileListActivityTest {

    @After
    fun close() = closeStarted()

    private fun FileListActivity.rv() = findViewById<ViewGroup>(R.id.rv)

    private fun FileListActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Swipes the row left and taps its delete menu, as a user does. */
    private fun FileListActivity.swipeDelete(row: Int) {
        // row is an index among the laid-out children, not an adapter position, so that row must
        // be on screen.
        val item = rv().getChildAt(row) as ViewGroup
        val y = item.top + item.height / 2f
        val t = SystemClock.uptimeMillis()
        // One DOWN at x 300, three MOVEs and an UP at x 40, sent 10 ms apart on the row's centre
        // line: a 260 px leftward drag that opens the row's right-hand menu.
        for ((i, x) in listOf(300f, 260f, 200f, 120f, 40f).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            rv().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0))
        }
        runFor(500)
        // The helper relies on the first view in the row's right swipe menu being the delete
        // action.
        item.findViewById<ViewGroup>(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right).getChildAt(0).performClick()
        runFor(100)
    }

    @Test
    fun listsEachRecordingWithItsDetailsNewestFirst() {
        // The flags 1000 and 2000 make a flag count of 2. The newer take has no flag file and
        // shows 0, and its 61000 ms shows as 00:01:01.
        record("old", 1_600_000_000_000, 3000, "1000,2000")
        val new = record("new", 1_700_000_000_000, 61000)
        val list = openList()
        assertEquals(listOf("new.wav", "old.wav"), rows(list.rv(), R.id.tvFileName))
        assertEquals(listOf("00:01:01", "00:00:03"), rows(list.rv(), R.id.tvFileDuration))
        assertEquals(listOf("0", "2"), rows(list.rv(), R.id.tvFlagNum))
        // Running getYmdhms on the file's own stored time keeps the expected text in the same time
        // zone and precision as the list.
        assertEquals(getYmdhms(new.lastModified()), rows(list.rv(), R.id.tvFileDate)[0])
        assertFalse(list.shows(R.id.nofile))
    }

    @Test
    fun theEmptyViewShowsOnlyWithoutRecordings() {
        assertTrue(openList().shows(R.id.nofile))
        // A bare recordings() call with no file written must still leave the empty view showing.
        recordings()
        val list = openList()
        assertTrue(list.shows(R.id.nofile))
        record("take", 1_600_000_000_000, 3000)
        EventBus.getDefault().post(RefreshListEvent())
        runFor(300)
        assertEquals(listOf("take.wav"), rows(list.rv(), R.id.tvFileName))
        assertFalse(list.shows(R.id.nofile))
    }

    @Test
    fun searchFiltersIgnoringCaseAndActsOnTheRowShown() {
        record("Meeting", 1_600_000_000_000, 3000)
        record("memo", 1_650_000_000_000, 3000)
        record("call", 1_700_000_000_000, 3000)
        val list = openList()
        list.click(R.id.btnSearch)
        assertTrue(list.shows(R.id.searchTitle))
        val search = list.findViewById<EditText>(R.id.etSearch)
        search.setText("zzz")
        assertTrue(list.shows(R.id.noSearchFile))
        search.setText("ME")
        runFor(100)
        assertFalse(list.shows(R.id.noSearchFile))
        // Case is ignored, so ME matches memo and Meeting but not call, and the filtered rows keep
        // newest-first order.
        assertEquals(listOf("memo.wav", "Meeting.wav"), rows(list.rv(), R.id.tvFileName))

        (list.rv().getChildAt(1).findViewById<View>(R.id.tvFileName).parent as View).performClick()
        assertEquals(PlayActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // Removing the sticky event reads the bean handed to PlayActivity and also keeps it from
        // reaching later tests.
        assertEquals("Meeting.wav", EventBus.getDefault().removeStickyEvent(FileBeanEvent::class.java).fileBean.name)
        list.swipeDelete(0)
        assertFalse(File(FileUtils.wavePath, "memo.wav").exists())
        assertEquals(listOf("Meeting.wav"), rows(list.rv(), R.id.tvFileName))

        search.setText("")
        runFor(100)
        // With the search cleared, row 0 is call, the newest. Closing search then leaves only
        // Meeting, which shows that both deletions reached the full list.
        list.swipeDelete(0)
        assertFalse(File(FileUtils.wavePath, "call.wav").exists())
        list.click(R.id.btnCloseSearch)
        runFor(100)
        assertFalse(list.shows(R.id.searchTitle))
        assertEquals(listOf("Meeting.wav"), rows(list.rv(), R.id.tvFileName))
    }

    @Test
    fun swipeDeleteRemovesTheRecordingAndItsSideFiles() {
        val wav = record("take", 1_600_000_000_000, 3000, "1000")
        val list = openList()
        list.swipeDelete(0)
        assertFalse(wav.exists())
        // Deletion also removes the .wave and .flag files written beside the .wav.
        assertFalse(File(FileUtils.wavePath, "take.wave").exists())
        assertFalse(File(FileUtils.wavePath, "take.flag").exists())
        assertEquals(0, list.rv().childCount)
        assertTrue(list.shows(R.id.nofile))
    }
}

/** A saved recording with its wave file, flags and (for the media framework) its duration. */
fun record(name: String, modified: Long, duration: Int, flags: String? = null): File {
    val wav = File(recordings(), "$name.wav")
    // 44 bytes is the header length that MainActivityTest reads. The duration comes from the
    // shadow below, not from these bytes.
    wav.writeBytes(ByteArray(44))
    wav.setLastModified(modified)
    // Comma-separated heights with the quality label last, the same layout that saved takes use.
    File(recordings(), "$name.wave").writeText("100.0,200.0,300.0,标准")
    flags?.let { File(recordings(), "$name.flag").writeText(it) }
    ShadowMediaMetadataRetriever.addMetadata(wav.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$duration")
    return wav
}

/** Opens the list and waits for its files to load. */
fun openList(): FileListActivity {
    val list = start(FileListActivity::class.java)
    // Polls up to 40 times, 50 ms apart, until loadingView is not VISIBLE, then allows 100 ms for
    // the rows; if loading never ends, it fails.
    repeat(40) { if (list.findViewById<View>(R.id.loadingView).visibility != View.VISIBLE) return list.also { runFor(100) } else runFor(50) }
    throw AssertionError("still loading")
}
