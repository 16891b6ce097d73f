/*
 * Runs a WAV voice recorder screen. A tap on the record button starts an OmRecorder session into a
 * timestamped temp file, and later taps pause and resume it, while a 50 ms timer advances the
 * on-screen clock. Each pulled audio chunk's peak is turned into a bar height, appended to
 * volDatas and pushed to the wave view along with the flag positions. Finishing needs at least one
 * counted second and a name from InputDialog. The heights and flag times are then written beside
 * the renamed WAV and the screen state is reset, and the menu and history entries stay disabled
 * from start until finish.
 */
package com.fenletia.act

import android.graphics.Typeface
import android.media.AudioFormat
import android.media.MediaRecorder
import android.support.v7.widget.LinearLayoutManager
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.fenletia.R
import com.fenletia.adapter.FlagAdapter
import com.fenletia.base.BaseActivity
import com.fenletia.callback.DialogButtonClickedListener
import com.fenletia.utils.AudioSampleRate
import com.fenletia.utils.FileUtils
import com.fenletia.utils.PermissionCompatUtils
import com.fenletia.utils.PermissionSettingPage
import com.fenletia.utils.SpUtils
import com.fenletia.utils.startAct
import com.fenletia.utils.showToast
import com.fenletia.utils.ms2str
import com.fenletia.utils.mdHms
import com.fenletia.utils.myLogi
import com.fenletia.widgets.AudioWaveView
import com.fenletia.widgets.InputDialog
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import omrecorder.AudioChunk
import omrecorder.AudioRecordConfig
import omrecorder.OmRecorder
import omrecorder.PullTransport
import omrecorder.PullableSource
import omrecorder.Recorder

class MainActivity : BaseActivity(), View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener, PullTransport.OnAudioChunkPulledListener {

    override fun getLayoutRes(): Int {
        return R.layout.activity_main
    }

    override fun setupTitle() {
        btnTilteLeft.setOnClickListener(this)
        btnHis.setOnClickListener(this)

    }

    override fun initSth() {
        btnComplete.setOnClickListener(this)
        imgStartRecord.setOnClickListener(this)
        btnAddFlag.setOnClickListener(this)
        initRv()

        val tf = Typeface.createFromAsset(assets, "font.ttf")
        tvRecordTime.typeface = tf

        /************************* to listen slide  */
        mGestureDetector = GestureDetector(this, myGestureListener)
        // Touches on the root view go to the gesture detector so that a rightward fling can open
        // MoreActivity.
        mainView.setOnTouchListener(this)

        // SimpleOnGestureListener does not consume ACTION_DOWN, so the long-clickable view
        // consumes it instead, which keeps the later move and up events, and with them the fling,
        // arriving here.
        mainView.isLongClickable = true
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return mGestureDetector.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on every resume picks up a rate changed while this screen was hidden; only
        // the next started recording uses it.
        setSample()
    }

    /**
     * Maps the stored rate to a label; a rate matching none of the three keeps the previous text.
     * The label's first two characters are later written into the .wave file.
     */
    private fun setSample() {
        sampleRate = SpUtils.getSampleRate()
        if (sampleRate == AudioSampleRate.HZ_48000.sampleRate) {
            tvSampleRate.text = "高清 48kHz"
        } else if (sampleRate == AudioSampleRate.HZ_22050.sampleRate) {
            tvSampleRate.text = "标准 24kHz"
        } else if (sampleRate == AudioSampleRate.HZ_8000.sampleRate) {
            tvSampleRate.text = "普通 8kHz"
        }
    }

    private fun initRv() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        flagRv.layoutManager = linearLayoutManager
        madapter = FlagAdapter(true)
        flagRv.adapter = madapter
        // The adapter is handed flagTimes itself, so every later change to that list is followed
        // by replaceData to redraw.
        madapter?.replaceData(flagTimes)
        madapter?.setOnItemChildClickListener(this)
    }

    override fun onClick(v: View?) {
        // Menu and history respond only while their icons are enabled, that is, while no recording
        // session exists.
        when (v?.id) {
            R.id.btnTilteLeft -> {
                if (imgMenu.isEnabled) {
                    startAct(this@MainActivity, MoreActivity::class.java)
                    overridePendingTransition(R.anim.act_in, R.anim.act_no_anim)
                }
            }

            R.id.imgStartRecord -> {
                if (isRecordFinished) {
                    startRecord()
                } else {
                    toggleRecord()
                }
            }

            R.id.btnHis -> {
                if (imgHis.isEnabled) {
                    startAct(this@MainActivity, FileListActivity::class.java)
                }
            }

            R.id.btnComplete -> {
                showCompleteDialog()
            }

            R.id.btnAddFlag -> {
                addFlag()
            }
        }
    }


    /**
     * True when no session exists; startRecord sets it false, and recordFinish or onDestroy set it
     * true again.
     */
    private var isRecordFinished = true

    private var tempPath: String = ""
    private var recorder: Recorder? = null
    private var isRecording: Boolean = false

    private fun setupRecorder() {
        // Each start writes to a new temp file named by the current milliseconds; renameFile later
        // moves it.
        tempPath = "${FileUtils.tempFile}/${System.currentTimeMillis()}.wav"
        // Passing this activity as the pull listener routes every audio chunk to
        // onAudioChunkPulled.
        recorder = OmRecorder.wav(PullTransport.Default(mic(), this@MainActivity), File(tempPath))
    }

    private var sampleRate = 0
    private fun mic(): PullableSource {
        return PullableSource.Default(
            AudioRecordConfig.Default(
                MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO, sampleRate
            )
        )
    }

    /**
     * flagDatas holds volDatas indices where flags were set, and flagTimes holds the matching
     * timeCounter values as text; both lists stay in the same order, so a position means the same
     * flag in each.
     */
    private val flagDatas = mutableListOf<Int>()
    private var madapter: FlagAdapter? = null
    private val flagTimes = mutableListOf<String>()
    private var lastFlagTime = 0L
    private fun addFlag() {
        // Flags are refused when idle or when the newest bar already carries one.
        if (isRecordFinished || flagDatas.contains(volDatas.size - 1)) {
            return
        }
        val current = System.currentTimeMillis()
        // At most one flag per second of wall-clock time.
        if (current - lastFlagTime < 1000) {
            return
        }
        lastFlagTime = current
        flagTimes.add("$timeCounter")
        madapter?.replaceData(flagTimes)

        // Before the add, flagDatas.size equals the new item's position; with two flags already
        // set, it scrolls to position 2.
        flagRv.scrollToPosition(flagDatas.size)
        flagDatas.add(volDatas.size - 1)
    }

    private fun startRecord() {

        // Without permission the settings page opens and nothing starts.
        if (!PermissionCompatUtils.isHasPermission(this)) {
            PermissionSettingPage.start(this, true)
            return
        }

        setupRecorder()
        recorder!!.startRecording()
        isRecording = true
        imgStartRecord.setImageResource(R.mipmap.icon_pause)
        isRecordFinished = false
        imgMenu.isEnabled = false
        imgHis.isEnabled = false
        startTimer()
    }

    private fun toggleRecord() {
        if (isRecording) {
            pauseRecord()
        } else {
            resumeRecord()
        }
    }

    /**
     * Timer period and clock increment in milliseconds.
     */
    private val duration = 50L

    private fun startTimer() {
        // Cancelling first keeps a single timer running, so the clock never advances twice per
        // tick.
        stopTimer()
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateTimer()
            }
        }, duration, duration)
    }

    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    private var timer: Timer? = null

    private var timeCounter = 0L
    private fun updateTimer() {
        // The TimerTask runs off the main thread, so the view update is posted to the UI thread;
        // time is counted in ticks, with 20 ticks giving 1000 ms.
        runOnUiThread {
            if (isRecording) {
                timeCounter += duration
                tvRecordTime.text = timeCounter.ms2str()
            }
        }
    }

    private fun pauseRecord() {
        // Clearing the flag first makes ticks that were already posted add no time.
        isRecording = false
        imgStartRecord.setImageResource(R.mipmap.icon_start_record)
        recorder!!.pauseRecording()
        stopTimer()
    }

    private fun resumeRecord() {
        isRecording = true
        imgStartRecord.setImageResource(R.mipmap.icon_pause)
        recorder!!.resumeRecording()
        startTimer()
    }

    /**
     * Keeps a second name dialog from opening while one is on screen.
     */
    private var isShowing = false

    private fun showCompleteDialog() {
        if (isRecordFinished) {
            return
        }
        // A recording under 1000 counted ms (20 ticks) cannot be finished; the tap is ignored.
        if (timeCounter < 1000) {
            return
        }
        // Recording pauses before the name is asked; the left button resumes it.
        if (isRecording) {
            pauseRecord()
        }
        if (isShowing) {
            return
        }
        val dialog = InputDialog.newInstance(mdHms)
        dialog.show(supportFragmentManager, object : DialogButtonClickedListener {
            override fun onRightButtonClick(entity: Any?) {
                dialog.dismiss()
                // The dialog hands back the typed file name.
                recordFinish(entity as String)
                isShowing = false
            }

            override fun onLeftButtonClick(entity: Any?) {
                resumeRecord()
                isShowing = false
            }
        })
        isShowing = true
    }

    /**
     * Order matters: the recorder stops before the WAV is renamed, and the heights and flags are
     * saved before their lists are cleared.
     */
    private fun recordFinish(fileName: String) {
        isRecordFinished = true
        timeCounter = 0L
        recorder!!.stopRecording()
        imgMenu.isEnabled = true
        imgHis.isEnabled = true
        stopTimer()
        saveAudioData(fileName)
        renameFile(fileName)
        waveView.resetView()
        tvRecordTime.text = "00:00:00"
        volDatas.clear()
        flagDatas.clear()
        flagTimes.clear()
        imgStartRecord.setImageResource(R.mipmap.icon_start_record)
        madapter!!.replaceData(flagTimes)
    }

    override fun onDestroy() {
        isRecordFinished = true
        timeCounter = 0L
        if (recorder != null) {
            recorder!!.stopRecording()
            recorder = null
        }
        stopTimer()
        super.onDestroy()
    }

    /**
     * Moves the temp WAV into wavePath under the chosen name; if the temp file is missing nothing
     * happens, and the toast appears only when the rename succeeds.
     */
    private fun renameFile(fileName: String) {
        val file = File(tempPath)
        if (!file.exists()) {
            return
        }
        val newPath = "${FileUtils.wavePath}/$fileName.wav"
        val newFile = File(newPath)
        if (file.renameTo(newFile)) {
            showToast(this@MainActivity, "录音已保存")
        }
    }

    /**
     * Writes two side files. The .wave file holds every height followed by a comma and then the
     * label's first two characters. The .flag file holds the flag times joined by commas.
     */
    private fun saveAudioData(fileName: String) {
        if (volDatas.isNotEmpty()) {
            val sb = StringBuffer()
            volDatas.forEach {
                sb.append(it).append(",")
            }
            sb.append(tvSampleRate.text.toString().substring(0, 2))
            val fos = FileOutputStream("${FileUtils.wavePath}/$fileName.wave")
            fos.write(sb.toString().toByteArray())
            fos.flush()
            fos.close()
        }
        if (flagTimes.isNotEmpty()) {
            val sb = StringBuffer()
            flagTimes.forEach {
                sb.append(it).append(",")
            }
            // Drops the trailing comma, so flags at 1500 and 3200 ms are saved as "1500,3200".
            sb.deleteCharAt(sb.length - 1)
            val fos1 = FileOutputStream("${FileUtils.wavePath}/$fileName.flag")
            fos1.write(sb.toString().toByteArray())
            fos1.flush()
            fos1.close()
        }
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Ignores positions beyond the list, then removes the same index from both parallel lists
        // and redraws the flags on the wave.
        if (position >= flagTimes.size) {
            return
        }
        flagDatas.removeAt(position)
        flagTimes.removeAt(position)
        madapter!!.replaceData(flagTimes)
        waveView.setFlags(flagDatas)
    }

    /**
     * Zero means any fling speed qualifies, so only the distance test matters.
     */
    private var FLING_MIN_VELOCITY: Int = 0  //移动最小速度

    private lateinit var mGestureDetector: GestureDetector

    private val FLING_MIN_DISTANCE = 50

    private val myGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling counts when it moves rightwards by more than 50 px.
            if (e2.x - e1.x > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (imgMenu.isEnabled) {
                    startAct(this@MainActivity, MoreActivity::class.java)
                    overridePendingTransition(R.anim.act_in, R.anim.act_no_anim)
                }
            }
            return false
        }
    }

    /**
     * Each chunk adds one bar, and both lists are pushed again so the wave view redraws with
     * current flags.
     */
    override fun onAudioChunkPulled(audioChunk: AudioChunk?) {
        myLogi("${audioChunk!!.maxAmplitude()}")
        var max = audioChunk.maxAmplitude()
        // A floor of 55 makes quiet chunks map to height zero.
        if (max < 55) {
            max = 55.0
        }
        volDatas.add(getTranslateWaveHeight(max))
        waveView.setFlags(flagDatas)
        waveView.setHeights(volDatas)
    }

    /**
     * Piecewise scaling of the peak above 55, with steeper factors for louder input. A peak of 57
     * gives 2*2=4, 70 gives 5*15=75, and 90 falls to the last branch, giving 15*35=525.
     */
    private fun getTranslateWaveHeight(rowHeight: Double): Double {
        val offset = 55.0
        return when {
            rowHeight >= offset + 0 && rowHeight < offset + 5 -> 2 * (rowHeight - offset)
            rowHeight >= offset + 5 && rowHeight < offset + 10 -> 3 * (rowHeight - offset)
            rowHeight >= offset + 10 && rowHeight < offset + 15 -> 4 * (rowHeight - offset)
            rowHeight >= offset + 15 && rowHeight < offset + 20 -> 5 * (rowHeight - offset)
            rowHeight >= offset + 20 && rowHeight < offset + 25 -> 6 * (rowHeight - offset)
            rowHeight >= offset + 25 && rowHeight < offset + 28 -> 7 * (rowHeight - offset)
            rowHeight >= offset + 28 && rowHeight < offset + 30 -> 9 * (rowHeight - offset)
            else -> 15 * (rowHeight - offset)
        }
    }

    private var volDatas = mutableListOf<Double>()
    private var pressTime: Long = 0

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val current = System.currentTimeMillis()
                // The first press, or any press more than 2 s after the last one, only shows a
                // toast; a second press within 2 s finishes the activity and ends the process.
                if (current - pressTime > 2000) {
                    showToast(this@MainActivity, "再按一次退出程序")
                    pressTime = current
                } else {
                    finish()
                    System.exit(0)
                }
                // The back key is always consumed here, so the default back handling never runs.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
