/*
 * Plays back one recorded audio file that arrives through a sticky EventBus event, with a seek
 * bar, a scrolling wave view and a list of flag marks, and offers rename, delete and share.
 * Registering in initSth delivers the event to onFileBeanEvent, which prepares the MediaPlayer and
 * then loads the sibling .wave and .flag files. While playing, a Timer ticks once per wave bar and
 * each tick appends the next bar to curWaveList and syncs the seek bar and time label on the UI
 * thread. Seeking, flag taps and completion reset pos and curWaveList so the drawn wave follows
 * the player position. Deletes and renames are announced through DeleteFileEvent and
 * RefreshListEvent.
 */
package com.fenletia.act

import android.content.ActivityNotFoundException
import android.graphics.Typeface
import android.media.MediaPlayer
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.fenletia.R
import com.fenletia.adapter.FlagAdapter
import com.fenletia.base.BaseActivity
import com.fenletia.bean.FileBean
import com.fenletia.callback.DialogButtonClickedListener
import com.fenletia.event.DeleteFileEvent
import com.fenletia.event.FileBeanEvent
import com.fenletia.event.RefreshListEvent
import com.fenletia.utils.FileUtils
import com.fenletia.utils.ms2str
import com.fenletia.utils.showToast
import com.fenletia.widgets.AudioPlayWaveView
import com.fenletia.widgets.CommandDialog
import com.fenletia.widgets.InputDialog

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlayActivity : BaseActivity(), View.OnClickListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * Set only by the sticky event; most methods dereference it with !!, so they rely on the event
     * having arrived.
     */
    private var fileBean: FileBean? = null
    override fun getLayoutRes(): Int = R.layout.activity_play

    override fun setupTitle() {
        findViewById<FrameLayout>(R.id.btnTilteLeft).setOnClickListener(this)
        findViewById<View>(R.id.btnEdit).setOnClickListener(this)
        findViewById<View>(R.id.btnDelete).setOnClickListener(this)
    }

    override fun initSth() {
        // Registering hands over a pending sticky FileBeanEvent at once, so onFileBeanEvent can
        // run inside this call.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onFileBeanEvent(event: FileBeanEvent) {
        // Removing the sticky event stops it from being delivered again to a later registration.
        EventBus.getDefault().removeStickyEvent(event)
        fileBean = event.fileBean
        findViewById<TextView>(R.id.tvTitle).text = fileBean?.name
        findViewById<TextView>(R.id.tvFileDuration).text = fileBean!!.duration.ms2str()
        findViewById<ImageView>(R.id.btnPlay).setOnClickListener(this)
        findViewById<View>(R.id.btnDelete).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.btnShare).setOnClickListener(this)
        player = MediaPlayer()
        player!!.setOnCompletionListener(this)
        player!!.setDataSource(fileBean!!.path)
        // prepare() is synchronous, so player.duration is valid on the next line.
        player!!.prepare()
        // The seek bar range is in milliseconds, the same unit as currentPosition and seekTo.
        findViewById<SeekBar>(R.id.seekBar).max = player!!.duration
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)
        initRv()
        val tf = Typeface.createFromAsset(assets, "font.ttf")
        findViewById<TextView>(R.id.tvPlayTime).typeface = tf
        // Order matters: getHeights sets duration, which getFlags divides by to turn flag
        // milliseconds into bar indexes.
        getHeights()
        getFlags()
    }

    private var player: MediaPlayer? = null

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // releasePlayer also stops the timer, so no tick touches the released player.
        releasePlayer()
        super.onDestroy()
    }

    /** Milliseconds per wave bar; without a wave file, or one with no bars, it stays 100. */
    private var duration: Int = 100
    /**
     * Reads the file with the same base path and a .wave extension, e.g. /x/rec.wav gives
     * /x/rec.wave, fills waveList and shows its sample text.
     */
    private fun getHeights() {
        var path = fileBean!!.path!!
        path = path.substring(0, path.lastIndexOf("."))
        val name = path + ".wave"
        val file = File(name)
        if (file.exists()) {
            val wave = FileUtils.getWaveList(name)
            if (wave?.list != null) {
                waveList.addAll(wave.list!!)
            }
            findViewById<TextView>(R.id.tvQuality).text = wave?.sample
            // Integer division: a 60000 ms recording with 600 bars gives 100 ms per bar.
            if (waveList.isNotEmpty()) duration = player!!.duration / waveList.size
        }
    }

    private fun initRv() {
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.flagRv).layoutManager = mLayoutManager
        madapter = FlagAdapter(false)
        findViewById<RecyclerView>(R.id.flagRv).adapter = madapter
        madapter!!.setOnItemClickListener(this)
    }

    /**
     * Flag entries are millisecond offsets stored as strings; each becomes a bar index for the
     * wave view, e.g. 2500 ms / 100 ms = bar 25.
     */
    private fun getFlags() {
        var path = fileBean!!.path!!
        path = path.substring(0, path.lastIndexOf("."))
        val name = path + ".flag"
        if (File(name).exists()) {
            val flag = FileUtils.getFlagList(name)
            flagList.addAll(flag)
            madapter!!.replaceData(flagList)
            for (i in flag) {
                flagPosList.add((i.toLong() / duration).toInt())
            }
            findViewById<AudioPlayWaveView>(R.id.waveView).setFlags(flagPosList)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnTilteLeft ->
                finish()
            R.id.btnEdit ->
                editFileName()
            R.id.btnDelete ->
                doDelete()
            R.id.btnPlay ->
                togglePlaying()
            R.id.btnShare ->
                shareAudio()
        }
    }

    private fun shareAudio() {
        // A null intent from buildSendFile ends the share silently, and a missing share target is
        // swallowed below.
        val chooserIntent =
            FileUtils.buildSendFile(this, File(fileBean!!.path)) ?: return
        try {
            startActivity(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            // 没有可以分享的目标
        }

    }

    private fun togglePlaying() {
        if (isPlaying()) {
            pausePlaying()
        } else {
            startPlaying()
        }
    }

    private fun doDelete() {
        // This screen does not delete anything itself; on confirm it closes and posts
        // DeleteFileEvent carrying the bean.
        CommandDialog()
            .show(supportFragmentManager, object : DialogButtonClickedListener {
                override fun onLeftButtonClick(bean: Any?) {

                }

                override fun onRightButtonClick(bean: Any?) {
                    finish()
                    if (fileBean != null) {
                        EventBus.getDefault().post(DeleteFileEvent(fileBean!!))
                    }
                }
            })
    }

    private fun editFileName() {
        if (fileBean == null) {
            return
        }
        // The dialog is pre-filled with the current name as returned by FileUtils.getFileName.
        val name = FileUtils.getFileName(File(fileBean!!.path))
        val inputDialog = InputDialog.newInstance(name, "重命名", "取消", "确定")
        inputDialog.show(supportFragmentManager, object : DialogButtonClickedListener {
            override fun onLeftButtonClick(any: Any?) {

            }

            override fun onRightButtonClick(any: Any?) {
                inputDialog.dismiss()
                // The right-button payload is cast to String, so the dialog must pass the entered
                // text.
                val newName = any as String
                renameFile(newName)
            }
        })
    }

    /**
     * Renames the audio to newName.wav in the same folder, then gives the .flag and .wave siblings
     * matching names so getHeights and getFlags still find them. `file` keeps the old path after
     * renameTo, which is how the old sibling names are built; the siblings' rename results are not
     * checked.
     */
    private fun renameFile(newName: String) {
        val file = File(fileBean?.path)
        if (!file.exists()) return
        val target = File(file.parent + "/" + newName + ".wav")
        if (file.renameTo(target)) {
            //重命名成功 ， 刷新界面
            findViewById<TextView>(R.id.tvTitle).text = target.name
            // Later share, rename and delete actions use this updated path.
            fileBean!!.path = target.path
            //先 flag 后 wave
            val flag = File(file.parent + "/" + FileUtils.getFileName(file) + ".flag")
            if (flag.exists()) {
                val target = File(file.parent + "/" + newName + ".flag")
                flag.renameTo(target)
            }
            val wave = File(file.parent + "/" + FileUtils.getFileName(file) + ".wave")
            if (wave.exists()) {
                val target = File(file.parent + "/" + newName + ".wave")
                wave.renameTo(target)
            }
            EventBus.getDefault().post(RefreshListEvent())
        } else {
            this.showToast("重命名失败了")
        }
    }

    private fun isPlaying(): Boolean {
        return try {
            // isPlaying can throw in some player states; that is treated as not playing.
            player != null && player!!.isPlaying
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Set by onCompletion; the next startPlaying clears the drawn wave so a replay starts from an
     * empty view.
     */
    private var isPlayFinish: Boolean = false
    private fun startPlaying() {
        // Seek bar drags are ignored until playback has started once.
        isPlayed = true
        if (isPlayFinish) {
            isPlayFinish = false
            curWaveList.clear()
            findViewById<AudioPlayWaveView>(R.id.waveView).resetView()
        }
        findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.icon_pause)
        try {
            player!!.start()
            // startTimer cancels any running timer first, so repeated starts never stack timers.
            startTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun pausePlaying() {
        findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.icon_play)
        if (player != null) {
            try {
                player!!.pause()
            } catch (e: Exception) {

            }
        }
        stopTimer()
    }

    private fun releasePlayer() {
        if (player != null) {
            try {
                player!!.release()
                player = null
            } catch (e: Exception) {
            }
        }
        stopTimer()
    }

    private var timer: Timer? = null

    /**
     * Fires at a fixed rate with a first delay of one period, one tick per wave bar; the task runs
     * on the Timer thread, hence updateTimer posts to the UI thread.
     */
    private fun startTimer() {
        stopTimer()
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateTimer()
            }
        }, duration.toLong(), duration.toLong())
    }

    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            // A cancelled Timer cannot be rescheduled, so it is dropped and startTimer builds a
            // new one.
            timer = null
        }
    }

    /**
     * waveList holds every bar from the file, curWaveList only the bars drawn so far, and pos the
     * index of the last bar read.
     */
    private var waveList = mutableListOf<Double>()
    private var curWaveList = mutableListOf<Double>()
    private var pos: Int = 0

    private fun updateTimer() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (isPlaying()) {
                    pos += 1
                    // Past the last bar a 0.0 is appended, so the wave keeps moving until playback
                    // ends.
                    if (pos >= waveList.size) {
                        curWaveList.add(0.0)
                    } else {
                        curWaveList.add(waveList.get(pos))
                    }
                    findViewById<AudioPlayWaveView>(R.id.waveView).setHeights(curWaveList)
                    val position = player!!.currentPosition
                    // Progress set here arrives in onProgressChanged with fromUser false and is
                    // not treated as a seek.
                    findViewById<SeekBar>(R.id.seekBar).progress = position
                    findViewById<TextView>(R.id.tvPlayTime).text = position.ms2str()
                }
            }
        })
    }


    //-------MediaPlayer.OnCompletionListener---------
    override fun onCompletion(mp: MediaPlayer?) {
        // pos goes back to 0 here, while curWaveList is cleared only by the next startPlaying; the
        // seek bar and label are pinned to the full length.
        stopTimer()
        pos = 0
        findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.icon_play)
        isPlayFinish = true
        findViewById<SeekBar>(R.id.seekBar).progress = mp!!.duration
        findViewById<TextView>(R.id.tvPlayTime).text = mp.duration.ms2str()
    }


    //-------------SeekBar.OnSeekBarChangeListener--------------
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags after the first play seek the player; the timer's own progress updates
        // are skipped.
        if (fromUser && isPlayed) {
            player!!.seekTo(progress)
            findViewById<TextView>(R.id.tvPlayTime).text = progress.ms2str()
            seekView(progress)
        }
    }

    private fun seekView(progress: Int) {
        // With 100 ms bars, progress 2550 gives pos 25 and curWaveList becomes bars 0 to 24; a
        // larger pos is clamped to the last index, and an empty waveList leaves pos 0 and an empty
        // list.
        pos = progress / duration
        curWaveList.clear()
        if (pos >= waveList.size) {
            pos = maxOf(waveList.size - 1, 0)
        }
        curWaveList.addAll(waveList.subList(0, pos))
    }

    private var isPlayed = false

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        if (!isPlayed) return
        // Pausing stops the timer so ticks do not move the thumb during the drag.
        pausePlaying()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!isPlayed) return
        // Clearing isPlayFinish keeps the wave rebuilt by seekView instead of letting startPlaying
        // wipe it after a finished playback.
        isPlayFinish = false
        startPlaying()
    }

    private var flagList = mutableListOf<String>()
    private var flagPosList = mutableListOf<Int>()
    private var madapter: FlagAdapter? = null

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Each flag string must parse as an Int in milliseconds; tapping a flag seeks there and
        // starts playback even if nothing has played yet.
        player!!.seekTo(flagList.get(position).toInt())
        seekView(flagList.get(position).toInt())
        isPlayFinish = false
        startPlaying()
    }
}
